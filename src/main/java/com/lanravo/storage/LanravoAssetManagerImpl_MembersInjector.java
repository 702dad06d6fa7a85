/*
 * Fills the two injected fields of LanravoAssetManagerImpl from Dagger providers. injectMembers
 * takes one value from each provider and passes it to the matching static setter, which writes the
 * package-private field directly. The static setters can also be called on their own.
 */
package com.lanravo.storage;

import android.content.Context;

import com.lanravo.util.XmlParseHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LanravoAssetManagerImpl_MembersInjector implements MembersInjector<LanravoAssetManagerImpl> {
    private final Provider<Context> mContextProvider;

    private final Provider<XmlParseHelper> mXmlParseHelperProvider;

    public LanravoAssetManagerImpl_MembersInjector(Provider<Context> mContextProvider,
            Provider<XmlParseHelper> mXmlParseHelperProvider) {
        this.mContextProvider = mContextProvider;
        this.mXmlParseHelperProvider = mXmlParseHelperProvider;
    }

    public static MembersInjector<LanravoAssetManagerImpl> create(Provider<Context> mContextProvider,
            Provider<XmlParseHelper> mXmlParseHelperProvider) {
        return new LanravoAssetManagerImpl_MembersInjector(mContextProvider, mXmlParseHelperProvider);
    }

    @Override
    public void injectMembers(LanravoAssetManagerImpl instance) {
        // The context is set before the XML helper. Each call to injectMembers asks both providers
        // again, so an unscoped provider may hand back a new instance each time.
        injectMContext(instance, mContextProvider.get());
        injectMXmlParseHelper(instance, mXmlParseHelperProvider.get());
    }

    public static void injectMContext(LanravoAssetManagerImpl instance, Context mContext) {
        instance.mContext = mContext;
    }

    public static void injectMXmlParseHelper(LanravoAssetManagerImpl instance, XmlParseHelper mXmlParseHelper) {
        instance.mXmlParseHelper = mXmlParseHelper;
    }
}
