package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces data by its message digest (the raw digest bytes; combine with a
 * {@link HexEncoder} or {@link ConversionOfBaseEncoder} to write it as text).
 */
public final class DigestTransform implements ArbitraryDataTransform
{
    private static final long serialVersionUID = 4870466254185802817L;

    private static final String[] ALGORITHMS = { "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" };

    private DigestTransform(String algorithm)
    {
        _algorithm = algorithm;
    }

    /**
     * @return a transform for each digest algorithm this Java runtime provides.
     */
    public static List<DigestTransform> availableDigests()
    {
        List<DigestTransform> digests = new ArrayList<DigestTransform>(ALGORITHMS.length);
        for (String algorithm : ALGORITHMS)
        {
            try
            {
                MessageDigest.getInstance(algorithm);
                digests.add(new DigestTransform(algorithm));
            }
            catch (NoSuchAlgorithmException ex)
            {
                // not provided by this runtime
            }
        }
        return digests;
    }

    @Override
    public String getName()
    {
        return TextFactory.getText(_algorithm + " Digest");
    }

    @Override
    public ByteBuffer transform(ByteBuffer data)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(_algorithm);
            digest.update(data.duplicate());
            return ByteBuffer.wrap(digest.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(_algorithm + " is not available", ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DigestTransform && ((DigestTransform)o)._algorithm.equals(_algorithm);
    }

    @Override
    public int hashCode()
    {
        return _algorithm.hashCode();
    }

    private final String _algorithm;
}
