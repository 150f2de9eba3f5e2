package com.welvavex.mobile.android.providers;

import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;

/**
 * Custom content provider for tile caching in backpacker.
 */
public class BackpackerMapCacheContentProvider extends MapCacheContentProvider {
    
    /** AUTHORITY is a 'toplevel' identifier of your content */
    private static final String AUTHORITY = "com.welvavex.mobile.android.providers.backpackermapcachecontentprovider";    

	/**
	 * Supplies this app's authority; it has to match the authority declared for this provider so
	 * its content URIs resolve.
	 */
	@Override
	protected String getAuthority() {		
		return AUTHORITY;
	}

}
