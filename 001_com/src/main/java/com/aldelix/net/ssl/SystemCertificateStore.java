package com.aldelix.net.ssl;

/**
 * A store of trusted root certificates outside the program: the operating system's, or a
 * browser's own (Firefox's NSS database). The recorder's root certificate is installed in the
 * store of the browser recording, so that it trusts the recorder's certificates.
 *
 * Only its type for now: installing the certificate comes with the recorder's certificates.
 */
public abstract class SystemCertificateStore
{
}
