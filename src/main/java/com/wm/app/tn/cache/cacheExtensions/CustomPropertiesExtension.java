/*
 * Holds the Properties given at construction and hands them back from
 * getCustomConfigurationProperties; init and dispose do no work.
 */
package com.wm.app.tn.cache.cacheExtensions;

import java.util.Properties;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.extension.CacheExtension;

public class CustomPropertiesExtension implements CacheExtension {

	private Properties props = null;

	public CustomPropertiesExtension(Properties props) {
		this.props = props;
	}

	public CacheExtension clone(Ehcache arg0) throws CloneNotSupportedException {
		return null;
	}

	public void dispose() throws CacheException {
	}

	public Status getStatus() {
		return null;
	}

	public void init() {
	}

	/**
	 * Returns the constructor's reference itself, not a copy, or null if null was passed.
	 */
	public Properties getCustomConfigurationProperties() {
		return props;
	}

}
