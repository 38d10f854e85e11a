/*
 * Processes a batch of Wearable data events on a worker thread, turning each changed "/art" item
 * into PNG files in the artwork folder and reporting them to a listener. run walks the events,
 * clears existing PNGs, then calls updateArtworkFilestore once per art type; that method relies on
 * loadBitmapFromAsset, which connects the GoogleApiClient with a blocking call, fetches the asset
 * and disconnects. All files of one batch share a base name taken when run starts. Interrupt
 * checks between steps end the run early, and the listener is then not called for the current
 * event.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AlbumArtDataEventRunnable implements Runnable {
    
    public static final String TAG = AlbumArtDataEventRunnable.class.getSimpleName();
    
    /**
     * Milliseconds blockingConnect may wait; if the connection has not succeeded by then,
     * loadBitmapFromAsset returns null.
     */
    public static final int GOOGLE_API_CLIENT_CONNECT_TIMEOUT_MLS = 1000;
    
    /**
     * The static block wraps this in an unmodifiable map, so puts after class initialization throw
     * UnsupportedOperationException.
     */
    public static Map<AlbumArtType,String> mArtworkTypeToKeyMap = new ArrayMap<>();

    private ArrayList<DataEvent> mFrozenDataEvents;
    
    private GoogleApiClient mGoogleApiClient;
    
    private OnAlbumArtDataEventListener mOnDataChangeEventArtThreadListener;
    
    private Context mContext;
    
    private SharedPreferences mPrefs;
    
    static{
        mArtworkTypeToKeyMap.put(AlbumArtType.NORMAL, "artFile");
        mArtworkTypeToKeyMap.put(AlbumArtType.COMPLICATION, "artFileComp");
        mArtworkTypeToKeyMap = Collections.unmodifiableMap(mArtworkTypeToKeyMap);
    }
    
    public AlbumArtDataEventRunnable(ArrayList<DataEvent> frozenDataEvents,
            Context context,
            OnAlbumArtDataEventListener listener) {
        mFrozenDataEvents = frozenDataEvents;
        mOnDataChangeEventArtThreadListener = listener;
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The client is built but not connected here; loadBitmapFromAsset connects and disconnects
        // it around each asset read.
        mGoogleApiClient = new GoogleApiClient
                .Builder( mContext )
                .addApi( Wearable.API )
                .build();
    }
 
    public void run() {
        CLogging.d(TAG, "run()");
        // Taken once, so every "/art" event in the batch writes the same names, e.g. base "12345"
        // gives "12345.png" and "12345_COMP.png", and a later event rewrites them.
        String fileNameBase = Long.toString(System.currentTimeMillis());
        // This same map instance goes to the listener for every "/art" event of the batch and is
        // not cleared between events.
        Map<AlbumArtType,File> storedArtwork = new ArrayMap<>();
        
        try {
            int arraySize = mFrozenDataEvents.size();
            // An interrupt between events ends the loop here without reaching the catch block.
            for (int index = 0; index < arraySize && !Thread.currentThread().isInterrupted();index++) {
                DataEvent frozenEvent = mFrozenDataEvents.get(index);
                String path= frozenEvent.getDataItem().getUri().getPath();
                // Only TYPE_CHANGED events are handled; other event types are skipped without
                // logging.
                if( frozenEvent.getType() == DataEvent.TYPE_CHANGED) {
                    switch (path) {
                        case "/art":
                            DataMapItem map=
                                    DataMapItem.fromDataItem( frozenEvent.getDataItem() );
                            String url = map.getDataMap().getString("artUrl");
                            Asset imageAsset =
                                    map.getDataMap().getAsset("art");
                            Asset imageAssetComplication =
                                    map.getDataMap().getAsset("artFileComp");

                            try {
                                // Removes every .png in the folder before writing, so earlier art
                                // does not pile up; a failure is only logged and writing
                                // continues.
                                deleteFilesInDirectory(WearListenerService.getArtWorkFolder(mContext));
                            } catch (IOException e) {
                                CLogging.e(TAG,"Deleting files failed",e);
                            }
                            
                            File artwork = updateArtworkFilestore(imageAsset, AlbumArtType.NORMAL, fileNameBase);
                            if(artwork != null){
                                storedArtwork.put(AlbumArtType.NORMAL, artwork);
                            }
                            
                            artwork = updateArtworkFilestore(imageAssetComplication, AlbumArtType.COMPLICATION, fileNameBase);
                            if(artwork != null){
                                storedArtwork.put(AlbumArtType.COMPLICATION, artwork);
                            }

                            // Checked after both writes so the listener never hears about art from
                            // a cancelled run.
                            if( Thread.currentThread().isInterrupted() ){
                                throw new InterruptedException("Thread received an interrupt request");
                            }
                            
                            mOnDataChangeEventArtThreadListener.onAlbumArtDataEventComplete(url, storedArtwork);
                            break;
                        default:
                            CLogging.e(TAG, "Invalid PATH type received: " + path);
                            break;
                    }
                }
            }
        } catch (InterruptedException e) {
            CLogging.w(TAG, "Thread Exiting ==> INTERRUPTED  ID: " + Thread.currentThread().getId());
        }
        
        CLogging.d(TAG, "AlbumArtDataEventRunnable thread complete. threadId: " + Thread.currentThread().getId());
    }

    /**
     * Blocks for the connect timeout plus the asset fetch, so it must run off the main thread.
     * Returns null when the connection fails or no stream arrives; otherwise returns the result of
     * BitmapFactory.decodeStream, which is null for data it cannot decode.
     */
    public Bitmap loadBitmapFromAsset(Asset asset) throws IllegalArgumentException {
        if( asset == null ) {
            throw new IllegalArgumentException( "Asset must be non-null" );
        }
        ConnectionResult result = mGoogleApiClient.blockingConnect(GOOGLE_API_CLIENT_CONNECT_TIMEOUT_MLS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            CLogging.e(TAG, "Connection failed to the handheld!");
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset ).await().getInputStream();
        // Each call connects and disconnects separately, so the two art types of one event open
        // two connections.
        mGoogleApiClient.disconnect();

        if( assetInputStream == null ) {
            CLogging.e(TAG, "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        Bitmap bitmap = BitmapFactory.decodeStream( assetInputStream );
        try {
            assetInputStream.close();
        } catch (IOException e) {
            CLogging.e(TAG,"Closing the asset failed",e);
        }
        return bitmap;
    }

    /**
     * Writes the asset as a PNG named base plus "_COMP" for COMPLICATION plus ".png", e.g. base
     * "12345" with COMPLICATION gives "12345_COMP.png". Returns null when the asset is null,
     * cannot be loaded or cannot be written. Throws InterruptedException only after a bitmap was
     * loaded and the interrupt flag is set.
     */
    public File updateArtworkFilestore(Asset imageAsset,
            AlbumArtType albumArtType,
            String saveAsFilenameBase) throws InterruptedException{
        
        CLogging.d(TAG, "updateArtworkFilestore()");
        Bitmap bitmap = null;
        File newArtworkFile = null;

        String complicationExt = "";
        if(AlbumArtType.COMPLICATION.equals(albumArtType)){
            complicationExt = "_COMP";
        }
        // The key is used only to read the previously stored name for the log below.
        String artworkKey = mArtworkTypeToKeyMap.get(albumArtType);

        if(imageAsset != null){
            try {
                bitmap = loadBitmapFromAsset(imageAsset);
            } catch (IllegalArgumentException e) {
                CLogging.e(TAG,"Bitmap is NULL",e);
            }
            if(bitmap != null) {
                File artworkDirectory = WearListenerService.getArtWorkFolder(mContext);
                String newFilename = saveAsFilenameBase+complicationExt+".png";
                newArtworkFile = new File(artworkDirectory,newFilename);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(newArtworkFile);
                    // A false return from compress or an IOException both make this method return
                    // null, though the file opened here may already exist on disk.
                    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        newArtworkFile = null;
                    }
                    fos.close();
                } catch (IOException e) {
                     CLogging.e(TAG,"artwork exception",e);
                     newArtworkFile = null;
                }
                // the previously stored filename is only logged, nothing is deleted here
                String oldFileName = mPrefs.getString(artworkKey,"");
                CLogging.w(TAG,"SharedPreference oldFileName: " + oldFileName);
                if( Thread.currentThread().isInterrupted() ){
                    throw new InterruptedException("Thread Interrupted");
                }
            }
        }
        return newArtworkFile;
    }

    /**
     * Deletes, non-recursively, only entries whose names end in ".png". Throws IOException for a
     * null, missing or non-directory argument; the log line comes before each delete, whose result
     * is not checked.
     */
    public static void deleteFilesInDirectory(File directory) throws IOException {
        if(directory == null || !directory.exists() || !directory.isDirectory()){
            throw new IOException("param given is not a valid directory");
        }

        File[] dirFiles= directory.listFiles();
        if(dirFiles != null){
            for (File file : dirFiles) {
                if (file != null && file.getName().endsWith(".png")) {
                    File fileToDelete = file.getAbsoluteFile();
                    CLogging.v(TAG, "deleted " + fileToDelete.getName());
                    fileToDelete.delete();
                }
            }
        }
    }
    
    /**
     * COMPLICATION adds "_COMP" to the file name and selects the "artFileComp" key; NORMAL uses
     * neither.
     */
    public enum AlbumArtType{
        NORMAL, COMPLICATION
    }
}
