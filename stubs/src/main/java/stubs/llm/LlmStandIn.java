package stubs.llm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the three LLM services the assistant talks to: AWS Bedrock
 * (the Converse API, and the control plane's model list), the Anthropic
 * Messages API and the OpenAI Responses API. It is not a model: it is one
 * small HTTP server on 127.0.0.1 that speaks the three wire formats as far as
 * the provider adapters use them, and answers by plain rules.
 * <p>
 * Endpoints (a leading {@code /v1} is optional for Anthropic and OpenAI):
 * <ul>
 * <li>Bedrock: {@code POST /model/{modelId}/converse}, {@code GET /foundation-models}</li>
 * <li>Anthropic: {@code POST /v1/messages}, {@code GET /v1/models} (with {@code x-api-key})</li>
 * <li>OpenAI: {@code POST /v1/responses}, {@code GET /v1/models} (with {@code Authorization: Bearer})</li>
 * </ul>
 * Rules, applied to the latest user message of a request:
 * <ul>
 * <li>it carries a tool result: the answer is text quoting the start of that result;</li>
 * <li>it names one of the tools offered (the exact name as a word), or the request
 * forces a tool: the answer is a call of that tool, its arguments taken from the
 * message's {@code name=value} words (numbers as numbers, true/false as booleans,
 * else strings; only properties the tool's schema declares, if it declares any);</li>
 * <li>otherwise the answer is text built from the message: what follows
 * "Reply with exactly:" if the message says so, else the message echoed.</li>
 * </ul>
 * Errors, driven by the request (a "key" is the API key, for Bedrock the access key
 * id of the signature): a missing or empty key, or a key containing {@code DENY}:
 * authentication failure (401; Bedrock 403 AccessDeniedException); a key or the
 * latest user message containing {@code THROTTLE}: 429 (Bedrock ThrottlingException);
 * a malformed body or no messages: 400 (Bedrock ValidationException). Error bodies
 * have the services' own shapes.
 * <p>
 * To point the program at it (e.g. on port 8765), start the JVM with
 * <ul>
 * <li>Bedrock: {@code -Daws.endpointUrlBedrockRuntime=http://127.0.0.1:8765} for the
 * conversation and {@code -Daws.endpointUrlBedrock=http://127.0.0.1:8765} for the model
 * list (the AWS SDK's own endpoint settings; {@code -Daws.endpointUrl=...} sets both),
 * with any access key, secret key and region;</li>
 * <li>Anthropic: {@code -DAsmAssistant.anthropic.baseUrl=http://127.0.0.1:8765};</li>
 * <li>OpenAI: {@code -DAsmAssistant.openai.baseUrl=http://127.0.0.1:8765}.</li>
 * </ul>
 */
public class LlmStandIn
{
	/** How much of a tool result the answer after it quotes. */
	private static final int QUOTED_RESULT_LENGTH = 200;

	private static final Pattern CONVERSE_PATH = Pattern.compile("^/model/(.+)/converse$");
	private static final Pattern ARGUMENT = Pattern.compile("([A-Za-z_][\\w.-]*)=(\"([^\"]*)\"|(\\S+))");
	private static final Pattern REPLY_WITH = Pattern.compile("(?is).*reply with exactly:\\s*(.+)");
	private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,]*)/[^/]*/([^/]*)/");

	public LlmStandIn(int port)
	{
		_port = port;
	}

	/**
	 * Starts listening on 127.0.0.1.
	 */
	public void start() throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
		_executor = Executors.newCachedThreadPool();
		_server.setExecutor(_executor);
		_server.createContext("/", this::handle);
		_server.start();
		_port = _server.getAddress().getPort();
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * @return the URL the base-URL settings and the AWS endpoint setting take, e.g. http://127.0.0.1:8765
	 */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + _port;
	}

	public void stop()
	{
		if (_server != null)
		{
			_server.stop(0);
			_executor.shutdownNow();
			_server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange; InputStream in = exchange.getRequestBody())
		{
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath().replaceFirst("^/v1(?=/)", "");
			boolean post = "POST".equals(exchange.getRequestMethod());
			Matcher converse = CONVERSE_PATH.matcher(path);
			if (post && converse.matches())
				bedrockConverse(exchange, body);
			else if (!post && path.equals("/foundation-models"))
				bedrockModels(exchange);
			else if (post && path.equals("/messages"))
				anthropicMessages(exchange, body);
			else if (post && path.equals("/responses"))
				openAiResponses(exchange, body);
			else if (!post && path.equals("/models") && isAnthropic(exchange))
				anthropicModels(exchange);
			else if (!post && path.equals("/models"))
				openAiModels(exchange);
			else
				send(exchange, 404, new JSONObject().put("message", "No such endpoint: " + exchange.getRequestMethod() + " " + path), false);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, new JSONObject().put("message", String.valueOf(e)), false);
		}
	}

	// ---- AWS Bedrock --------------------------------------------------------

	private void bedrockConverse(HttpExchange exchange, String body) throws IOException
	{
		String accessKey = bedrockAccessKey(exchange);
		if (accessKey == null || accessKey.contains("DENY"))
		{
			bedrockError(exchange, 403, "AccessDeniedException", "You don't have access to the model with the specified model ID.");
			return;
		}
		JSONObject request = parse(body);
		JSONArray messages = request == null ? null : request.optJSONArray("messages");
		if (messages == null || messages.isEmpty())
		{
			bedrockError(exchange, 400, "ValidationException", request == null
				? "Malformed input request, please reformat your input and try again."
				: "A conversation must start with a user message. Try again with a conversation that starts with a user message.");
			return;
		}
		String text = null;
		String toolResult = null;
		for (int i = messages.length() - 1; i >= 0 && text == null; i--)
		{
			JSONObject message = messages.optJSONObject(i);
			if (message == null || !"user".equals(message.optString("role")))
				continue;
			text = "";
			JSONArray content = message.optJSONArray("content");
			for (int j = 0; content != null && j < content.length(); j++)
			{
				JSONObject block = content.optJSONObject(j);
				if (block != null && block.has("text"))
					text = join(text, block.optString("text"));
				else if (block != null && block.has("toolResult"))
				{
					JSONArray results = block.getJSONObject("toolResult").optJSONArray("content");
					for (int k = 0; results != null && k < results.length(); k++)
					{
						JSONObject result = results.getJSONObject(k);
						toolResult = join(toolResult, result.has("json") ? result.get("json").toString() : result.optString("text"));
					}
					if (toolResult == null)
						toolResult = "";
				}
			}
		}
		if (accessKey.contains("THROTTLE") || (text != null && text.contains("THROTTLE")))
		{
			bedrockError(exchange, 429, "ThrottlingException", "Too many requests, please wait before trying again.");
			return;
		}
		Map<String, JSONObject> tools = new LinkedHashMap<>();
		JSONObject toolConfig = request.optJSONObject("toolConfig");
		JSONArray toolList = toolConfig == null ? null : toolConfig.optJSONArray("tools");
		for (int i = 0; toolList != null && i < toolList.length(); i++)
		{
			JSONObject spec = toolList.getJSONObject(i).optJSONObject("toolSpec");
			if (spec != null)
				tools.put(spec.getString("name"), spec.has("inputSchema") ? spec.getJSONObject("inputSchema").optJSONObject("json") : null);
		}
		JSONObject choice = toolConfig == null ? null : toolConfig.optJSONObject("toolChoice");
		String forced = choice != null && choice.has("tool") ? choice.getJSONObject("tool").optString("name", null) : null;

		long start = System.currentTimeMillis();
		Answer answer = answer(text == null ? "" : text, toolResult, tools, forced);
		JSONObject block = answer.tool == null
			? new JSONObject().put("text", answer.text)
			: new JSONObject().put("toolUse",
				new JSONObject().put("toolUseId", "tooluse_" + newId()).put("name", answer.tool).put("input", answer.input));
		int inputTokens = tokens(body);
		int outputTokens = tokens(block.toString());
		JSONObject response = new JSONObject()
			.put("output", new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", new JSONArray().put(block))))
			.put("stopReason", answer.tool == null ? "end_turn" : "tool_use")
			.put("usage", new JSONObject().put("inputTokens", inputTokens).put("outputTokens", outputTokens).put("totalTokens", inputTokens + outputTokens))
			.put("metrics", new JSONObject().put("latencyMs", System.currentTimeMillis() - start));
		send(exchange, 200, response, false);
	}

	private void bedrockModels(HttpExchange exchange) throws IOException
	{
		String accessKey = bedrockAccessKey(exchange);
		if (accessKey == null || accessKey.contains("DENY"))
			bedrockError(exchange, 403, "AccessDeniedException", "You are not authorized to perform: bedrock:ListFoundationModels");
		else if (accessKey.contains("THROTTLE"))
			bedrockError(exchange, 429, "ThrottlingException", "Too many requests, please wait before trying again.");
		else
		{
			Matcher credential = CREDENTIAL.matcher(exchange.getRequestHeaders().getFirst("Authorization"));
			String region = credential.find() ? credential.group(2) : "us-east-1";
			JSONObject model = new JSONObject()
				.put("modelArn", "arn:aws:bedrock:" + region + "::foundation-model/" + BEDROCK_MODEL)
				.put("modelId", BEDROCK_MODEL)
				.put("modelName", "Claude Sonnet 4 (stand-in)")
				.put("providerName", "Anthropic")
				.put("inputModalities", new JSONArray().put("TEXT"))
				.put("outputModalities", new JSONArray().put("TEXT"))
				.put("responseStreamingSupported", false)
				.put("inferenceTypesSupported", new JSONArray().put("ON_DEMAND"))
				.put("modelLifecycle", new JSONObject().put("status", "ACTIVE"));
			send(exchange, 200, new JSONObject().put("modelSummaries", new JSONArray().put(model)), false);
		}
	}

	/**
	 * @return the access key id of the request's SigV4 signature, or null when it is not signed
	 */
	private static String bedrockAccessKey(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
		return credential.find() && !credential.group(1).isEmpty() ? credential.group(1) : null;
	}

	private static void bedrockError(HttpExchange exchange, int status, String type, String message) throws IOException
	{
		exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
		send(exchange, status, new JSONObject().put("message", message), false);
	}

	// ---- Anthropic Messages --------------------------------------------------

	private static boolean isAnthropic(HttpExchange exchange)
	{
		return exchange.getRequestHeaders().containsKey("x-api-key") || exchange.getRequestHeaders().containsKey("anthropic-version");
	}

	/**
	 * @return whether the request passed the key checks; otherwise the error is sent
	 */
	private static boolean anthropicKeyAccepted(HttpExchange exchange) throws IOException
	{
		String key = exchange.getRequestHeaders().getFirst("x-api-key");
		if (key == null || key.trim().isEmpty())
			anthropicError(exchange, 401, "authentication_error", "x-api-key header is required");
		else if (key.contains("DENY"))
			anthropicError(exchange, 401, "authentication_error", "invalid x-api-key");
		else if (key.contains("THROTTLE"))
			anthropicError(exchange, 429, "rate_limit_error", "Number of requests has exceeded your rate limit.");
		else
			return true;
		return false;
	}

	private void anthropicMessages(HttpExchange exchange, String body) throws IOException
	{
		if (!anthropicKeyAccepted(exchange))
			return;
		JSONObject request = parse(body);
		JSONArray messages = request == null ? null : request.optJSONArray("messages");
		if (messages == null || messages.isEmpty())
		{
			anthropicError(exchange, 400, "invalid_request_error",
				request == null ? "The request body is not valid JSON." : "messages: at least one message is required");
			return;
		}
		String text = null;
		String toolResult = null;
		for (int i = messages.length() - 1; i >= 0 && text == null; i--)
		{
			JSONObject message = messages.optJSONObject(i);
			if (message == null || !"user".equals(message.optString("role")))
				continue;
			Object content = message.opt("content");
			text = content instanceof String ? (String)content : "";
			for (int j = 0; content instanceof JSONArray && j < ((JSONArray)content).length(); j++)
			{
				JSONObject block = ((JSONArray)content).optJSONObject(j);
				if (block != null && "text".equals(block.optString("type")))
					text = join(text, block.optString("text"));
				else if (block != null && "tool_result".equals(block.optString("type")))
					toolResult = join(toolResult, anthropicText(block.opt("content")));
			}
		}
		if (text != null && text.contains("THROTTLE"))
		{
			anthropicError(exchange, 429, "rate_limit_error", "Number of requests has exceeded your rate limit.");
			return;
		}
		Map<String, JSONObject> tools = new LinkedHashMap<>();
		JSONArray toolList = request.optJSONArray("tools");
		for (int i = 0; toolList != null && i < toolList.length(); i++)
			tools.put(toolList.getJSONObject(i).getString("name"), toolList.getJSONObject(i).optJSONObject("input_schema"));
		JSONObject choice = request.optJSONObject("tool_choice");
		String forced = choice != null && "tool".equals(choice.optString("type")) ? choice.optString("name", null) : null;

		Answer answer = answer(text == null ? "" : text, toolResult, tools, forced);
		JSONObject block = answer.tool == null
			? new JSONObject().put("type", "text").put("text", answer.text)
			: new JSONObject().put("type", "tool_use").put("id", "toolu_" + newId()).put("name", answer.tool).put("input", answer.input);
		JSONObject response = new JSONObject()
			.put("id", "msg_" + newId())
			.put("type", "message")
			.put("role", "assistant")
			.put("model", request.optString("model"))
			.put("content", new JSONArray().put(block))
			.put("stop_reason", answer.tool == null ? "end_turn" : "tool_use")
			.put("stop_sequence", JSONObject.NULL)
			.put("usage", new JSONObject().put("input_tokens", tokens(body)).put("output_tokens", tokens(block.toString())));
		send(exchange, 200, response, false);
	}

	/**
	 * @return the text of a tool_result's content: a string, or an array of text blocks
	 */
	private static String anthropicText(Object content)
	{
		if (!(content instanceof JSONArray))
			return content == null ? "" : content.toString();
		String text = "";
		for (int i = 0; i < ((JSONArray)content).length(); i++)
		{
			JSONObject block = ((JSONArray)content).optJSONObject(i);
			text = join(text, block == null ? "" : block.optString("text"));
		}
		return text;
	}

	private void anthropicModels(HttpExchange exchange) throws IOException
	{
		if (!anthropicKeyAccepted(exchange))
			return;
		JSONObject model = new JSONObject().put("type", "model").put("id", ANTHROPIC_MODEL)
			.put("display_name", "Claude Sonnet 4 (stand-in)").put("created_at", "2025-05-22T00:00:00Z");
		JSONObject list = new JSONObject().put("data", new JSONArray().put(model))
			.put("has_more", false).put("first_id", ANTHROPIC_MODEL).put("last_id", ANTHROPIC_MODEL);
		send(exchange, 200, list, false);
	}

	private static void anthropicError(HttpExchange exchange, int status, String type, String message) throws IOException
	{
		JSONObject error = new JSONObject().put("type", "error").put("error", new JSONObject().put("type", type).put("message", message));
		send(exchange, status, error, status == 429);
	}

	// ---- OpenAI Responses ------------------------------------------------------

	/**
	 * @return whether the request passed the key checks; otherwise the error is sent
	 */
	private static boolean openAiKeyAccepted(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String key = authorization == null ? "" : authorization.replaceFirst("^Bearer\\s*", "").trim();
		if (key.isEmpty())
			openAiError(exchange, 401, "You didn't provide an API key. You need to provide your API key in an Authorization header"
				+ " using Bearer auth (i.e. Authorization: Bearer YOUR_KEY).", "invalid_request_error", null);
		else if (key.contains("DENY"))
			openAiError(exchange, 401, "Incorrect API key provided.", "invalid_request_error", "invalid_api_key");
		else if (key.contains("THROTTLE"))
			openAiError(exchange, 429, "Rate limit reached for requests.", "requests", "rate_limit_exceeded");
		else
			return true;
		return false;
	}

	private void openAiResponses(HttpExchange exchange, String body) throws IOException
	{
		if (!openAiKeyAccepted(exchange))
			return;
		JSONObject request = parse(body);
		Object input = request == null ? null : request.opt("input");
		if (request == null || input == null || "".equals(input) || (input instanceof JSONArray && ((JSONArray)input).isEmpty()))
		{
			if (request == null)
				openAiError(exchange, 400, "We could not parse the JSON body of your request.", "invalid_request_error", null);
			else
				openAiError(exchange, 400, "Missing required parameter: 'input'.", "invalid_request_error", "missing_required_parameter");
			return;
		}
		String text = input instanceof String ? (String)input : null;
		String toolResult = null;
		for (int i = input instanceof JSONArray ? ((JSONArray)input).length() - 1 : -1; i >= 0 && text == null && toolResult == null; i--)
		{
			JSONObject item = ((JSONArray)input).optJSONObject(i);
			if (item != null && "function_call_output".equals(item.optString("type")))
				toolResult = String.valueOf(item.opt("output"));
			else if (item != null && "user".equals(item.optString("role")))
			{
				Object content = item.opt("content");
				text = content instanceof String ? (String)content : "";
				for (int j = 0; content instanceof JSONArray && j < ((JSONArray)content).length(); j++)
				{
					JSONObject part = ((JSONArray)content).optJSONObject(j);
					text = join(text, part == null ? "" : part.optString("text"));
				}
			}
		}
		if (text != null && text.contains("THROTTLE"))
		{
			openAiError(exchange, 429, "Rate limit reached for requests.", "requests", "rate_limit_exceeded");
			return;
		}
		Map<String, JSONObject> tools = new LinkedHashMap<>();
		JSONArray toolList = request.optJSONArray("tools");
		for (int i = 0; toolList != null && i < toolList.length(); i++)
		{
			JSONObject tool = toolList.getJSONObject(i);
			if ("function".equals(tool.optString("type")))
				tools.put(tool.getString("name"), tool.optJSONObject("parameters"));
		}
		JSONObject choice = request.optJSONObject("tool_choice");
		String forced = choice != null && "function".equals(choice.optString("type")) ? choice.optString("name", null) : null;

		Answer answer = answer(text == null ? "" : text, toolResult, tools, forced);
		JSONObject item = answer.tool == null
			? new JSONObject().put("type", "message").put("id", "msg_" + newId()).put("status", "completed").put("role", "assistant")
				.put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", answer.text).put("annotations", new JSONArray())))
			: new JSONObject().put("type", "function_call").put("id", "fc_" + newId()).put("call_id", "call_" + newId()).put("name", answer.tool)
				.put("arguments", answer.input.toString()).put("status", "completed");
		int inputTokens = tokens(body);
		int outputTokens = tokens(item.toString());
		JSONObject response = new JSONObject()
			.put("id", "resp_" + newId())
			.put("object", "response")
			.put("created_at", System.currentTimeMillis() / 1000)
			.put("status", "completed")
			.put("model", request.optString("model"))
			.put("output", new JSONArray().put(item))
			.put("usage", new JSONObject().put("input_tokens", inputTokens).put("output_tokens", outputTokens).put("total_tokens", inputTokens + outputTokens));
		send(exchange, 200, response, false);
	}

	private void openAiModels(HttpExchange exchange) throws IOException
	{
		if (!openAiKeyAccepted(exchange))
			return;
		JSONObject model = new JSONObject().put("id", OPENAI_MODEL).put("object", "model").put("created", 1767225600L).put("owned_by", "system");
		send(exchange, 200, new JSONObject().put("object", "list").put("data", new JSONArray().put(model)), false);
	}

	private static void openAiError(HttpExchange exchange, int status, String message, String type, String code) throws IOException
	{
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("param", JSONObject.NULL).put("code", code == null ? JSONObject.NULL : code);
		send(exchange, status, new JSONObject().put("error", error), status == 429);
	}

	// ---- The rules -------------------------------------------------------------

	/** A turn's answer: a call of {@link #tool} with {@link #input}, or else {@link #text}. */
	private static final class Answer
	{
		String text;
		String tool;
		JSONObject input;
	}

	/**
	 * Applies the rules to the latest user message.
	 *
	 * @param text       the text of the latest user message
	 * @param toolResult the tool result it carries, or null
	 * @param tools      the tools offered, by name, with their input schema (may be null)
	 * @param forced     the tool the request forces, or null
	 */
	private static Answer answer(String text, String toolResult, Map<String, JSONObject> tools, String forced)
	{
		Answer answer = new Answer();
		if (toolResult != null)
		{
			boolean cut = toolResult.length() > QUOTED_RESULT_LENGTH;
			answer.text = "The tool returned: " + (cut ? toolResult.substring(0, QUOTED_RESULT_LENGTH) + "..." : toolResult);
			return answer;
		}
		for (String name : tools.keySet())
			if (name.equals(forced) || Pattern.compile("(?<![\\w-])" + Pattern.quote(name) + "(?![\\w-])").matcher(text).find())
			{
				answer.tool = name;
				answer.input = arguments(text, tools.get(name));
				return answer;
			}
		Matcher replyWith = REPLY_WITH.matcher(text);
		answer.text = replyWith.matches() ? replyWith.group(1).trim() : "You said: " + text;
		return answer;
	}

	/**
	 * @return the message's name=value words as tool arguments, typed as the schema or the value says
	 */
	private static JSONObject arguments(String text, JSONObject schema)
	{
		JSONObject properties = schema == null ? null : schema.optJSONObject("properties");
		JSONObject arguments = new JSONObject();
		Matcher argument = ARGUMENT.matcher(text);
		while (argument.find())
		{
			String name = argument.group(1);
			if (properties != null && !properties.isEmpty() && !properties.has(name))
				continue;
			JSONObject property = properties == null ? null : properties.optJSONObject(name);
			String value = argument.group(3) != null ? argument.group(3) : argument.group(4);
			if (argument.group(3) != null || (property != null && "string".equals(property.optString("type"))))
				arguments.put(name, value);
			else if (value.equals("true") || value.equals("false"))
				arguments.put(name, Boolean.parseBoolean(value));
			else if (value.matches("-?\\d{1,18}"))
				arguments.put(name, Long.parseLong(value));
			else if (value.matches("-?\\d+\\.\\d+"))
				arguments.put(name, Double.parseDouble(value));
			else
				arguments.put(name, value);
		}
		return arguments;
	}

	// ---- Plumbing --------------------------------------------------------------

	/**
	 * @return the body as a JSON object, or null when it is not one
	 */
	private static JSONObject parse(String body)
	{
		try
		{
			return new JSONObject(body);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static String join(String text, String more)
	{
		return text == null || text.isEmpty() ? more : text + "\n" + more;
	}

	/** A rough token count: four characters a token. */
	private static int tokens(String text)
	{
		return Math.max(1, text.length() / 4);
	}

	private static String newId()
	{
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	/**
	 * @param throttled whether to tell the client to retry after a second
	 */
	private static void send(HttpExchange exchange, int status, JSONObject body, boolean throttled) throws IOException
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (throttled)
			exchange.getResponseHeaders().set("retry-after", "1");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Runs the stand-in until the process is killed.
	 *
	 * @param args the port (default 8765)
	 */
	public static void main(String[] args) throws IOException
	{
		LlmStandIn standIn = new LlmStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		standIn.start();
		System.out.println(standIn.getBaseUrl());
	}

	/** The model each service lists: named as the service names its models, so the program's model profiles apply. */
	private static final String BEDROCK_MODEL = "anthropic.claude-sonnet-4-stand-in";
	private static final String ANTHROPIC_MODEL = "claude-sonnet-4-stand-in";
	private static final String OPENAI_MODEL = "gpt-5.5-stand-in";

	private int _port;
	private HttpServer _server;
	private ExecutorService _executor;
}
