package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.AmazonEC2AsyncClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.controller.ControllerLogging;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.PropertyMapListener;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This creates and caches Amazon EC2 client connections so that we don't try to create a new one for every request.
 */
public class Ec2ClientFactory {
	/**
	 * This returns an asynchronous version of the client.
	 * @param account
	 * @param fail_fast True if we should fail fast, false otherwise.  If false, failed requests are retried with a growing backoff.
	 * @return
	 */
	public static AmazonEC2Async getAsyncClient(AmazonConfiguration account, boolean fail_fast) {
		// One lock on CONNECTIONS guards both caches, since WeakHashMap is not thread-safe.
		// Entries disappear once nothing else holds the AmazonConfiguration key.
		synchronized(CONNECTIONS) {
			Map<AmazonConfiguration,AmazonEC2AsyncClient> cache = fail_fast ? FAIL_FAST_CONNECTIONS : CONNECTIONS;
			AmazonEC2AsyncClient connection = cache.get(account);
			if (connection == null) {
				AWSCredentials credentials = new BasicAWSCredentials(account.getAccessKeyId(), account.getSecretKey());
				Debug.log.out("Ec2ClientFactory creating AWS credentials with access key: "+account.getAccessKeyId());
				try {
					// Only Errors are caught here, logged and rethrown; runtime exceptions from
					// the constructor pass through without this log line.
					connection = new AmazonEC2AsyncClient(credentials, getClientConfig(account, fail_fast), ASYNC_EXECUTOR_SERVICE);
				} catch(Error t) {
					Debug.log.out("Failure initializing EC2 support:", t);
					throw t;
				}
				connection.setEndpoint(account.getRegion().getHostname());
				account.addPropertyMapListener(new PropertyMapListener() {
					@Override
					public void propertyChanged(String name) {
						propertiesChanged();
					}
					@Override
					public void propertiesChanged() {
						synchronized(CONNECTIONS) {
							// This removes the entry from the cache the client was created in. The
							// listener then unregisters itself, so the next request builds a new
							// client from the changed settings.
							cache.remove(account);
						}
						account.removePropertyMapListener(this);
					}
				});
				cache.put(account, connection);
			}
			return connection;
		}
	}
	
	/**
	 * This returns a new s3 client - this will fail fast
	 * @param account
	 * @return
	 */
	public static AmazonS3 createNewS3Client(AmazonConfiguration account) {
		AmazonS3 s3;
		try {
			AWSCredentials credentials = new BasicAWSCredentials(account.getAccessKeyId(), account.getSecretKey());
			Debug.log.out("Ec2ClientFactory creating AWS credentials with access key: "+account.getAccessKeyId());
			s3 = new AmazonS3Client(credentials, getClientConfig(account, true));
		} catch(Error t) {
			Debug.log.out("Failure initializing EC2 support:", t);
			throw t;
		}
		// S3 clients are never cached; each call builds a new fail-fast client owned by the
		// caller.
		s3.setRegion(account.getRegion().getAWSRegion());
		return s3;
	}
	
	/**
	 * If the user wants to fail fast, the client keeps the SDK's retry settings.  If fail_fast is false, we 
	 * allow AWS to retry a number of times with our own backoff strategy in case the errors/failures are 
	 * recoverable.
	 * @param account
	 * @param fail_fast
	 * @return
	 */
	private static ClientConfiguration getClientConfig(AmazonConfiguration account, boolean fail_fast) {
		ClientConfiguration config = new ClientConfiguration();
		boolean debug_progress = DebugProperties.getDebugState("AWS.progress");
		if (debug_progress) {
			Debug.log.out("AmazonCloudEngineLauncher.getClientConfig() called with fail_fast="+fail_fast);
		}
		if(fail_fast == false){
			//Set up our retry policy:
			final int RETRIES = 8;
			// The policy below is built with its last flag set to true, so the SDK takes the retry
			// limit from this ClientConfiguration value. Keep both at RETRIES.
			config.setMaxErrorRetry(RETRIES);
			
			//Override the default retry policy with a custom backoff strategy:
			config.setRetryPolicy(new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION, new RetryPolicy.BackoffStrategy() {
				/**Base sleep time for requests. */
				private static final double SCALE_FACTOR = 750.0;

				/** Offset sleep time for requests. */
				private static final double CONST_FACTOR = 500.0;

				@Override
				public long delayBeforeNextRetry(AmazonWebServiceRequest request, AmazonClientException exception, int retries_attempted) {
					double pow = Math.pow(2, retries_attempted);
					// Exponential backoff with jitter. With retries_attempted 0 the wait is 750 ms
					// plus up to 500 ms. With retries_attempted 3 (pow 8) it is 6000 ms plus up to
					// 4000 ms.
					long millis = (long) (SCALE_FACTOR * pow + CONST_FACTOR * pow * Math.random());
					Debug.log.out("AWS Retry #"+retries_attempted+" for "+request.getClass().getSimpleName()+" - Exception: "+exception.getClass().getName()+": "+exception.getMessage());
					ControllerLogging.log(DetailedErrorFactory.createCloudRetryMessage(exception.getClass().getSimpleName()+": "+exception.getMessage(), request.getClass().getSimpleName(), millis));
					return millis;  //If we have a subclass of ClientException that should be retried quickly, create a map here of subclass name to delay and use that instead of always using the same retry time for all exceptions (or return 0)
				}
			}, RETRIES, true));
		}
		
		config.setProtocol(Protocol.HTTPS);
		config.setUseGzip(true);
		
		//Configure client proxy
		iProxyAddressFactory proxy = ProxyAddressFactoryFactory.createDefault();
		String host = account.getRegion().getHostname();
		// This URL is only used to pick a proxy for the region host; it never reaches the client,
		// which always uses HTTPS.
		String url = (SECURE?"https://":"http://")+host+"/";
		
		// A failed proxy lookup is logged and ignored, and the client then connects without a
		// proxy host.
		try {
			String proxy_host_port = proxy.getProxyAddressAndPort(host, url);
			if (proxy_host_port != null) {
				config.setProxyHost(HostHeaderParser.getHost(proxy_host_port));
				config.setProxyPort(HostHeaderParser.getPort(proxy_host_port, false));
			}
		} catch (Exception ex) {
			Debug.log.out("Ec2ClientFactory - error in proxy lookup:", ex);
		}

		// Proxy credentials are applied even when the lookup returned no proxy address.
		FixedIdentity proxy_identity = proxy.getProxyCredentials();
		if (proxy_identity != null) {
			config.setProxyUsername(proxy_identity.getUsername());
			config.setProxyPassword(proxy_identity.getPassword());
			config.setProxyDomain(proxy_identity.getDomain());
			config.setProxyWorkstation(proxy_identity.getWorkstation());
		}
		return config;
	}
	
	/** Caches connections across all users since they could (theoretically) launch and control multiple load engines. The connections are non-user specific. */
	static final Map<AmazonConfiguration,AmazonEC2AsyncClient> CONNECTIONS = new WeakHashMap<AmazonConfiguration,AmazonEC2AsyncClient>();
	/** Connections created with fail_fast set; guarded by the CONNECTIONS lock. */
	private static final Map<AmazonConfiguration,AmazonEC2AsyncClient> FAIL_FAST_CONNECTIONS = new WeakHashMap<AmazonConfiguration,AmazonEC2AsyncClient>();

	//TERM is the amount of time to keep idle threads around after the last time they are used  versus when originally created.
	private static final int CORE_THREADS = 1;
	/**
	 * Used as both the core and the maximum pool size. With an unbounded queue the pool never
	 * grows past its core size, so the core has to be the full count.
	 */
	private static final int MAX_THREADS = 8;
	/**
	 * Idle threads, core ones included, exit after TERM TERM_UNIT because the static block enables
	 * core thread timeout.
	 */
	private static final int TERM = 2;
	private static final TimeUnit TERM_UNIT = TimeUnit.MINUTES;
	private static final boolean SECURE = true;
	
	/** We use a sanely bounded executor service here.  This is shared across all connections/users. */
	private static final ExecutorService ASYNC_EXECUTOR_SERVICE = new ThreadPoolExecutor(
			MAX_THREADS, 
			MAX_THREADS, 
			TERM,
			TERM_UNIT,
			new LinkedBlockingQueue<Runnable>(),	// This means an unbounded queue, which is likely much larger than our intended use anyway, based on async client impliementation.
			new SimpleThreadFactory(){{	//We set our own thread group and thread name prefix to make it easy in jconsole/visualvm to know what these are for and control them:
				setThreadGroup(ThreadUtils.getWpiUtilsGroup());
				setThreadNamePrefix("ec2-");
			}});

	/**
	 * This just clears cached connections when proxy configuration settings change.
	 */
	static {
		((ThreadPoolExecutor) ASYNC_EXECUTOR_SERVICE).allowCoreThreadTimeOut(true);
		// This static block runs after the field initializers above, so both maps already exist.
		// Clearing them makes the next request build a client with the new proxy configuration.
		ProxyConfigurationManager.getInstance().addProxyConfigurationChangeListener(new ProxyConfigurationChangeListener() {
			@Override public void proxyConfigurationChanged(BrowserProxySettings newSettings) throws InvalidProxyConfigurationException {
				synchronized(CONNECTIONS) {
					CONNECTIONS.clear();
					FAIL_FAST_CONNECTIONS.clear();
				}
			}
		});
	}
}
