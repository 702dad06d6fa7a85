package com.lanravo.storage;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstraction for handling updating and accessing local game files, including deleting local files.
 */
public interface LanravoAssetManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoAssetManager>
{
    /**
     * Log tag shared by implementations of this interface.
     */
    String TAG = "LANRAVO_ASSET_MANAGER";

    void updateLocalFile(int updateId, String url, String fileName, FileUpdateObserver observer, boolean overrideE_Tag, OtaPackageType packageType);

    /**
     * Same as the six-argument form, without the overrideE_Tag flag.
     */
    void updateLocalFile(int updateId, String url, String fileName, FileUpdateObserver observer, OtaPackageType packageType);

    int getFileUpdateId(String fileName);

    void onFileUpdateResult(int updateId, Integer result);

    void forceUpdateLocalFile(int updateId, String url, String fileName, OtaPackageType ota, FileUpdateProgressReceiver observer);

    String getResourceFileDataString(int resourceId);

    <T extends XmlParseHelper.XmlParsable> T getResourceFileData (int resourceId, Class<T> clz) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException;

    String getFileAbsolutePath(String fileName);

    String[] getDirectoryFileNames(String directoryName);

    String getLocalFileDataString(String fileName);

    boolean existsLocalFile(String fileName);

    /**
     * Determines if a local file meets some minimum requirement of at least having a particular byte length
     *
     * @param fileName the name for the file on disk to check the size of
     * @param byteLength the minimum byte length of the specified file
     * @return boolean flag which is true if the local file meets the provided minimum byte length, false otherwise
     */
    boolean isMinimumFileSize(String fileName, int byteLength);

    boolean deleteLocalFile(String fileNames);

    /**
     * Intermediate observer for monitoring asset manager file updates for a given purpose
     *
     */
    interface FileUpdateObserver
    {
        void onUpdateResult (int updateId, int result);
    }

    /**
     * Child graph for the asset manager. Both builder methods must be called before build(),
     * because Dagger rejects an unset bound instance.
     */
    @LanravoAssetManagerScope
    @Subcomponent(modules = { LanravoAssetManager.ManagerModule.class })
    interface Component {

        void inject(LanravoAssetManagerImpl assetManager); //method for injection

        @Subcomponent.Builder
        interface Builder {

            @BindsInstance
            LanravoAssetManager.Component.Builder lanravoAssetManager(LanravoAssetManager assetManager); //binds the LanravoAssetManager instance into the child dependency graph

            /**
             * ManagerModule declares no bindings, so supplying it adds only the module instance
             * itself.
             */
            @BindsInstance
            LanravoAssetManager.Component.Builder managerModule(LanravoAssetManager.ManagerModule managerModule); //binds the LanravoAssetManager.ManagerModule instance into the child dependency graph

            LanravoAssetManager.Component build();

        }
    }

    /**
     * Runtime retention keeps the scope visible at run time. Bindings marked with it live as long
     * as one Component instance.
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface LanravoAssetManagerScope { } //Scope annotation for the LanravoAssetManager dependency subcomponent

    /**
     * Empty module; it exists only to fill the modules list of the subcomponent.
     */
    @dagger.Module
    class ManagerModule {}

    /**
     * Theme handling follows the same child-component pattern, with its own scope, so theme
     * bindings are not shared with the asset manager graph.
     */
    interface ThemeManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ThemeManager>
    {

        @ThemeScope
        @Subcomponent(modules = { LanravoAssetManager.ThemeManager.ManagerModule.class })
        interface Component {
            void inject(LanravoAssetManagerImpl.ThemeManagerImpl themeManagerImpl); //method to perform injection

            @Subcomponent.Builder
            interface Builder {

                /**
                 * build() fails if themeManager or managerModule has not been set.
                 */
                Component build();

                @BindsInstance
                LanravoAssetManager.ThemeManager.Component.Builder themeManager(ThemeManager manager); //binds the ThemeManager instance into the child dependency graph

                @BindsInstance
                LanravoAssetManager.ThemeManager.Component.Builder managerModule(LanravoAssetManager.ThemeManager.ManagerModule managerModule); //binds the ThemeManager.ManagerModule instance into the child dependency graph

            }
        }

        @Documented
        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @interface ThemeScope { } //Scope annotation for the ThemeManager dependency subcomponent


        @dagger.Module
        class ManagerModule {}
    }

}
