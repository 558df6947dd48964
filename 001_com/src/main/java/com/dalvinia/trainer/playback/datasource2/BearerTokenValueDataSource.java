package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.IUserStateElement;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data source that writes a Bearer token from a user variable.
 * 
 * This data source reads a token from a user variable and formats it as a
 * Bearer token (or with a custom prefix) for the HTTP Authorization header.
 */
public class BearerTokenValueDataSource extends UserStateSource<Http>
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(BearerTokenValueDataSource.class.getName());
    
    /**
     * HTTP header name prefix for authorization.
     */
    private static final String AUTH_HEADER_PREFIX = "Authorization:";
    
    /**
     * Default prefix for Bearer tokens.
     */
    public static final String DEFAULT_BEARER_PREFIX = "Bearer ";
    
    /**
     * The prefix to prepend to the token value.
     */
    private final String prefix;

    /**
     * Creates a data source that writes a Bearer token from a user variable.
     * 
     * @param variable_name The name of the user variable containing the token value (without the "Bearer " prefix)
     */
    public BearerTokenValueDataSource(
            DataSourceInitializer init, 
            String variable_name)
    {
        this(init, variable_name, DEFAULT_BEARER_PREFIX);
    }

    /**
     * Creates a data source that writes a token from a user variable with a custom prefix.
     * 
     * @param variable_name The name of the user variable containing the token value
     * @param prefix The prefix to prepend (e.g., "SSWS " for Okta, or "Bearer " for standard OAuth);
     *               null selects the default Bearer prefix
     */
    public BearerTokenValueDataSource(
            DataSourceInitializer init, 
            String variable_name, 
            String prefix)
    {
        super(init, variable_name);
        // A null prefix falls back to DEFAULT_BEARER_PREFIX, so the prefix is never null in write
        // or equals.
        this.prefix = prefix != null ? prefix : DEFAULT_BEARER_PREFIX;
    }

    @Override
    public void write(
            Http assembler)
            throws OutOfDataError
    {
        // Get the user variable that contains the token value
        IUserStateElement variable = assembler.getAssembler().getContextualUserState().getUserVariable(getVariableName());
        if (variable == null) 
        {
            throw new OutOfDataError("Bearer token variable not found: " + getVariableName());
        }

        // Get the token value from the variable
        byte[] rawValue = variable.getValue();
        // A missing value and a zero-length value both raise OutOfDataError. A value of only
        // whitespace passes this check and trims to nothing, so only the prefix is written.
        if (rawValue == null || rawValue.length == 0) {
            throw new OutOfDataError("Bearer token variable is empty: " + getVariableName());
        }

        // Convert to string and trim whitespace
        String tokenValue = new String(rawValue, java.nio.charset.StandardCharsets.UTF_8).trim();
        
        if (LOGGER.isLoggable(Level.FINE)) {
            // Only the variable name is logged, never the token itself.
            LOGGER.fine("Read token value from variable '" + getVariableName() + "'");
        }
        
        // Prepend the prefix unless the token already starts with it (case-insensitive)
        if (!tokenValue.toLowerCase().startsWith(prefix.toLowerCase()))
        {
            tokenValue = prefix + tokenValue;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Added prefix '" + prefix + "'");
            }
        }
        else
        {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Token already has prefix");
            }
        }

        assembler.getAssembler().write(tokenValue.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gets the prefix used for this token.
     * 
     * @return The prefix (e.g., "Bearer " or "SSWS ")
     */
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        // Shows only the variable name, not the prefix or the token.
        return getVariableName();
    }

    @Override
    public boolean equals(
            Object o)
    {
        if (this == o) return true;
        // Requires the exact same class, and the prefix takes part in equality. The same variable
        // with two different prefixes gives unequal sources.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BearerTokenValueDataSource that = (BearerTokenValueDataSource) o;
        return Objects.equals(prefix, that.prefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), prefix);
    }
}
