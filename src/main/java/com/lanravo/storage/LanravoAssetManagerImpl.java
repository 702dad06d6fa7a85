package com.lanravo.storage;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.XmlParseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Local store for over-the-air files. Names starting with "assets://" are files packaged in the
 * host's assets (read only). Every other relative name is resolved against
 * Context.getNoBackupFilesDir(), where AtomicFileManager writes the downloads; absolute paths (as
 * returned by getFileAbsolutePath) are used as they are.
 *
 * Downloads run through FileUpdateIntentService: background updates as a scheduled job whose
 * result comes back through onFileUpdateResult to the observer registered for its update id,
 * forced updates as a service call that reports to a FileUpdateProgressReceiver.
 */
public class LanravoAssetManagerImpl implements LanravoAssetManager
{
    private static final String ASSETS_SCHEME = "assets://";

    @Inject Context mContext;
    @Inject XmlParseHelper mXmlParseHelper;

    Component mAssetManagerComponent;

    private final Map<Integer, FileUpdateObserver> mFileUpdateObservers = new ConcurrentHashMap<>();

    public LanravoAssetManagerImpl()
    {

    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoAssetManager assetManager)
    {
        mAssetManagerComponent = appComponent.assetManagerBuilder()
                .lanravoAssetManager(assetManager)
                .managerModule(new ManagerModule())
                .build();

        mAssetManagerComponent.inject(this);
    }

    /**
     * Schedules a background download of url into fileName. With overrideE_Tag the stored ETag of
     * url is dropped first, so the server cannot answer 304 Not Modified.
     */
    @Override
    public void updateLocalFile(int updateId, String url, String fileName, FileUpdateObserver observer, boolean overrideE_Tag, OtaPackageType packageType)
    {
        if (observer != null)
        {
            mFileUpdateObservers.put(updateId, observer);
        }

        if (overrideE_Tag)
        {
            LanravoPreferences.instance(mContext).removeETag(url);
        }

        ContraUtils.log(TAG, "d", "updateLocalFile: " + updateId + " " + url + " -> " + fileName);
        FileUpdateIntentService.startUpdateOnBackground(mContext, updateId, url, fileName, packageType);
    }

    @Override
    public void updateLocalFile(int updateId, String url, String fileName, FileUpdateObserver observer, OtaPackageType packageType)
    {
        updateLocalFile(updateId, url, fileName, observer, false, packageType);
    }

    /**
     * The same file name always gives the same id; it is also used as the JobScheduler job id.
     */
    @Override
    public int getFileUpdateId(String fileName)
    {
        return fileName.hashCode();
    }

    /**
     * Hands the result of a background update to the observer registered for it, once.
     */
    @Override
    public void onFileUpdateResult(int updateId, Integer result)
    {
        FileUpdateObserver observer = mFileUpdateObservers.remove(updateId);
        if (observer != null)
        {
            observer.onUpdateResult(updateId, result);
        }
    }

    @Override
    public void forceUpdateLocalFile(int updateId, String url, String fileName, OtaPackageType ota, FileUpdateProgressReceiver observer)
    {
        ContraUtils.log(TAG, "d", "forceUpdateLocalFile: " + updateId + " " + url + " -> " + fileName);
        FileUpdateIntentService.startUpdateWithProgress(mContext, updateId, url, fileName, ota, observer);
    }

    @Override
    public String getResourceFileDataString(int resourceId)
    {
        try (InputStream inputStream = mContext.getResources().openRawResource(resourceId))
        {
            return readString(inputStream);
        }
        catch (IOException e)
        {
            ContraUtils.log(TAG, "e", e, "Unable to read resource " + resourceId);
            return null;
        }
    }

    /**
     * Parses a res/xml resource into a new clz instance. A resource id of 0 or less means there
     * is no such resource (e.g. an unset android:fullBackupContent) and gives null.
     */
    @Override
    public <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resourceId, Class<T> clz) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException
    {
        if (resourceId <= 0)
        {
            return null;
        }

        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try
        {
            return mXmlParseHelper.parse(parser, clz);
        }
        finally
        {
            parser.close();
        }
    }

    @Override
    public String getFileAbsolutePath(String fileName)
    {
        return getLocalFile(fileName).getAbsolutePath();
    }

    /**
     * An empty array when the directory does not exist (yet).
     */
    @Override
    public String[] getDirectoryFileNames(String directoryName)
    {
        String[] fileNames = getLocalFile(directoryName).list();
        return (fileNames != null) ? fileNames : new String[0];
    }

    @Override
    public String getLocalFileDataString(String fileName)
    {
        try (InputStream inputStream = openLocalFile(fileName))
        {
            return readString(inputStream);
        }
        catch (IOException e)
        {
            ContraUtils.log(TAG, "e", e, "Unable to read file " + fileName);
            return null;
        }
    }

    @Override
    public boolean existsLocalFile(String fileName)
    {
        if (isAsset(fileName))
        {
            try (InputStream ignored = openLocalFile(fileName))
            {
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return getLocalFile(fileName).exists();
    }

    @Override
    public boolean isMinimumFileSize(String fileName, int byteLength)
    {
        return getLocalFile(fileName).length() >= byteLength;
    }

    @Override
    public boolean deleteLocalFile(String fileName)
    {
        return getLocalFile(fileName).delete();
    }

    private static boolean isAsset(String fileName)
    {
        return fileName.startsWith(ASSETS_SCHEME);
    }

    private File getLocalFile(String fileName)
    {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(mContext.getNoBackupFilesDir(), fileName);
    }

    private InputStream openLocalFile(String fileName) throws IOException
    {
        if (isAsset(fileName))
        {
            return mContext.getAssets().open(fileName.substring(ASSETS_SCHEME.length()));
        }
        return new FileInputStream(getLocalFile(fileName));
    }

    private static String readString(InputStream inputStream) throws IOException
    {
        try (BufferedSource source = Okio.buffer(Okio.source(inputStream)))
        {
            return source.readString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Theme handling has no state of its own yet; the child component injects nothing.
     */
    public static class ThemeManagerImpl implements ThemeManager
    {
        Component mThemeComponent;

        public ThemeManagerImpl()
        {

        }

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, ThemeManager manager)
        {
            mThemeComponent = appComponent.themeBuilder()
                    .themeManager(manager)
                    .managerModule(new ThemeManager.ManagerModule())
                    .build();

            mThemeComponent.inject(this);
        }
    }
}
