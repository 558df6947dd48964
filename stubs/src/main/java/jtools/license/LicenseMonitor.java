package jtools.license;

/**
 * Stand-in for the {@code LicenseMonitor} of the licence library
 * ({@code jtools.license}), which checks the program's licences against the
 * licence server. This stand-in has no licence server behind it: no licence
 * passes its check, and it makes no key.
 */
public interface LicenseMonitor
{
	/**
	 * Checks the licence of a product.
	 *
	 * @param product the name of the licensed product
	 * @return the serial of the product's valid licence, or null when the product is not licensed
	 */
	String checkLicense(String product);
}
