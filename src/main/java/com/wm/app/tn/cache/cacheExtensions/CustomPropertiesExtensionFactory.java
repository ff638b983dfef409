/*
 * Builds a CustomPropertiesExtension holding the Properties passed in when ehcache asks for a
 * cache extension.
 */
package com.wm.app.tn.cache.cacheExtensions;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.extension.CacheExtension;
import net.sf.ehcache.extension.CacheExtensionFactory;

public class CustomPropertiesExtensionFactory extends CacheExtensionFactory {

	@Override
	public CacheExtension createCacheExtension(Ehcache cache,
			Properties properties) {
		// The cache argument is not used; only the properties reach the extension.
		return new CustomPropertiesExtension(properties);
	}
}
