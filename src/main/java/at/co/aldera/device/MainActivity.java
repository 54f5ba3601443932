/*
 * Runs the device's only screen. It builds a FrameLayout that stacks a main view, a settings
 * dialog, an article-issue dialog and a busy overlay, and showFrame switches between them by key.
 * Stored host, device ID and password decide at start whether the settings frame or the main frame
 * appears. A network callback, registered only while the activity is resumed, toggles offline
 * mode, and updateGUI then shows or hides the overlay from that mode and the AVConnectHandler's
 * connected state. The photo button starts the system camera, which writes into an app-private
 * file served through a FileProvider, and the finished URI goes to UploadRequestHandler; a ZXing
 * barcode scan opens the article-issue dialog with the scanned code.
 */
package at.co.aldera.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that marks camera results in onActivityResult; any other request code is passed
     * to the ZXing result parser instead.
     */
    static final int	REQUEST_CODE_TAKE_PHOTO		= 612;			// some arbitrary number
    /**
     * Booleans are written to the saved-state Bundle as these short values and read back by
     * comparing against SHORT_YES.
     */
    static final short	SHORT_YES					= 1;
    static final short	SHORT_NO					= 0;
	
    private static final int    PERMISSIONS_REQUEST_CODE    = 101;
    /**
     * Camera capture proceeds only when every permission in this array is granted; the same array
     * is passed to requestPermissions.
     */
    private static final String[]   PERMISSIONS             =
        new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA };
    /**
     * Bundle key under which the pending camera output URI survives recreation of the activity
     * while the camera app is in front.
     */
    private static final String PIC_URI_KEY = "at.co.aldera.device.PIC";

	protected String host = "";
	protected String deviceId = "";
    protected String devicePWD = "";

	protected FrameLayout		mainContent = null;
	/**
	 * Maps the frame keys "main", "settings", "article-issue" and "busy" to the views stacked in
	 * mainContent; showFrame makes exactly one of them visible.
	 */
	protected HashMap<String, View> frames = new HashMap<String, View>();
	/**
	 * Starts empty so that the first showFrame call never matches it and always applies the
	 * visibility and orientation changes.
	 */
	protected String			activeFramesKey = "";
    protected String			previousFramesKey = "";

    protected String recentArticleCode = "";

    protected boolean			offlineMode = true;						// offline mode is the initial state
    protected boolean           paused = false;

    protected boolean    connecting = false;
    /**
     * Connected state restored from the saved Bundle; it is handed to AVConnectHandler when
     * updateGUI creates that object.
     */
    protected boolean    prevConnectedState = false;
    /**
     * Stays null until updateGUI runs while the app is neither offline outside settings nor
     * connected; it is then created once and reused.
     */
    protected AVConnectHandler avConnect = null;

	protected Button			photoButton;
    protected Button			scanButton;
	protected ImageView			networkIcon;
    protected ImageView			networkIconActive;
	protected TextView			factSheet;
    protected TextView			errorDisplay;

	protected SettingsDialog            settingsDialog = null;
	protected BusyOverlay               busyFrame = null;
    protected ArticleIssueDialog        articleIssueDialog = null;

	protected UploadRequestHandler      uploader = null;
    protected NetworkStatusHandler      networkObserver;
    protected PropsNetworkCallback      networkCallback;

	protected int				logoTapCtr = 0;
	/**
	 * Together with logoTapCtr, counts quick successive taps on the banner; see countLogoTap.
	 */
	protected long				lastLogoTapTime = 0;						// time for tap counting - in milliseconds

    String fileName = "picture.jpg";
    /**
     * Content URI the camera writes into; it is kept until a successful camera result hands it to
     * the uploader, then cleared.
     */
    private Uri outputFileUri = null;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService ( Context.CONNECTIVITY_SERVICE );
        // Paired with the unregister in onPause, so offline-mode updates arrive only while the
        // activity is in the foreground.
        cm.registerDefaultNetworkCallback( networkCallback );
    }

    @Override
    protected void onPause () {
        super.onPause();
        paused = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService ( Context.CONNECTIVITY_SERVICE );
        cm.unregisterNetworkCallback( networkCallback );
    }

    @Override
    protected void onStop () {
        super.onStop();
        paused = true;
    }

    public boolean isPaused () {
        return paused;
    }

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    if (getSupportActionBar() != null)
	        getSupportActionBar().hide();

        // create UI widgets
        createUI();

        // Created here and registered in onResume, which always follows onCreate.
        networkCallback = new PropsNetworkCallback(this);

		uploader = new UploadRequestHandler(this);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // show the settings frame if no settings have been saved yet
        Map<String, ?> prefsData = prefs.getAll();
		// Any stored preference counts as configured; an empty store sends the user straight to
		// the settings frame.
		if (prefsData.size() > 0) {

			// load settings
			host = prefs.getString("host", null);
			deviceId = prefs.getString("deviceId", null);
            devicePWD = prefs.getString("devicePWD", null);

            // Restores the state written by onSaveInstanceState; on a fresh start the field
            // defaults remain, so offline mode is on and no photo is pending.
            if (savedInstanceState != null) {
                CharSequence crntAcode = savedInstanceState.getCharSequence("recentArticleCode");
                this.recentArticleCode = (crntAcode == null) ? "" : crntAcode.toString();
                // A missing entry defaults to SHORT_YES, so offline mode stays on until a network
                // callback switches it off.
                short offlineMode = savedInstanceState.getShort ( "offlineMode", SHORT_YES );
                this.offlineMode = (offlineMode == SHORT_YES);
                short pcs = savedInstanceState.getShort("connected", SHORT_NO);
                prevConnectedState = (pcs == SHORT_YES);
                Log.d (  "upload",  "restoring outputFileUri" );
                // Restoring the URI lets onActivityResult upload the photo even if the activity
                // was recreated while the camera was running.
                outputFileUri = savedInstanceState.getParcelable(PIC_URI_KEY);

            }

            CharSequence crntFrames = (savedInstanceState != null) ?
                    savedInstanceState.getCharSequence("activeFramesKey") : null;
            // Returns to the frame that was active before recreation, or to the main frame on a
            // normal start.
            showFrame((crntFrames == null) ? "main" : crntFrames.toString());
		}
		else {
			showFrame("settings");
		}


	}

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        icicle.putCharSequence("activeFramesKey", this.activeFramesKey);
        icicle.putCharSequence("recentArticleCode", this.recentArticleCode);
        icicle.putShort("offlineMode", this.offlineMode ? SHORT_YES : SHORT_NO);
        // Saved as connected only if an AVConnectHandler exists and reports connected; otherwise
        // SHORT_NO.
        icicle.putShort ( "connected", ((this.avConnect != null) && this.avConnect.isConnected()) ? SHORT_YES : SHORT_NO );
        Log.d (  "upload",  "saving outputFileUri" );
        icicle.putParcelable(PIC_URI_KEY, this.outputFileUri);
    }

    /**
     * Every change re-evaluates the overlay and the network icon through updateGUI.
     */
    public void setOfflineMode ( boolean state ) {
        offlineMode = state;
        updateGUI ();
    }

    public boolean isOffline () {
        return offlineMode;
    }

    public void setConnecting ( boolean state ) {
        connecting = state;
    }

    /**
     * Besides returning the flag, this refreshes the network icon as a side effect.
     */
    public boolean isConnecting () {
        updateNetworkIcon ();
        return connecting;
    }

    protected void updateNetworkIcon () {
        // Posted to the UI thread because the offline and connecting flags can change from non-UI
        // callers such as the network callback.
        runOnUiThread(new Runnable() {
            public void run () {
                // Offline hides both icons; connecting shows only the active icon; otherwise only
                // the plain icon is shown.
                if ( offlineMode ) {
                    networkIcon.setVisibility(View.GONE);
                    networkIconActive.setVisibility(View.GONE);
                }
                else if ( connecting ) {
                    networkIcon.setVisibility(View.GONE);
                    networkIconActive.setVisibility(View.VISIBLE);
                }
                else {
                    networkIcon.setVisibility(View.VISIBLE);
                    networkIconActive.setVisibility(View.GONE);
                }
            }
        });
    }

    public void displayErrorMessage(String errMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Upload", "displaying error message: " + errMsg);
                getErrorDisplay().setText(errMsg);
            }
        });
    }

    /**
     * Hides the photo button while the overlay is shown, so no new photo can start during the busy
     * period; setIdle reverses both steps.
     */
    public void setBusy(String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                getBusyOverlay().display(msg);
                photoButton.setVisibility ( View.GONE );
            }
        });
    }

    public void setIdle() {
        runOnUiThread(new Runnable() {
            public void run() {
                getBusyOverlay().hide();
                photoButton.setVisibility ( View.VISIBLE );
            }
        });
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}
	
    public String getActiveFramesKey () {
    	return activeFramesKey;
    }
    
    // display a UI frame
    //
    public void showFrame (String framesKey) {
    	String name;
    	View frame;
    	
    	// An unknown key throws instead of leaving every frame hidden.
    	if ( ! frames.containsKey(framesKey) )
    		throw new RuntimeException("unsupported frames key: " + framesKey);

    	// Showing the frame that is already active does nothing, so the settings data and the
    	// article code are not reapplied in that case.
    	if ( ! activeFramesKey.equals(framesKey) ) {

            // display wanted frame
            for (HashMap.Entry<String, View> entry : frames.entrySet()) {
                name = entry.getKey();
                frame = entry.getValue();

                if (name.equals(framesKey)) {
                    frame.setVisibility(View.VISIBLE);

                } else {
                    frame.setVisibility(View.GONE);
                }
            }

            if ( framesKey.equals("main")) {
                // force landscape mode for main screen
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                // let the system choose the orientation for other frames
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // Entering settings hides the busy overlay and then calls setActivityData on the
            // settings dialog.
            if (framesKey.equals("settings")) {
                getBusyOverlay().hide();
                getSettingsDialog().setActivityData();
            }

            // Passes the most recent scanned code to the dialog; onActivityResult sets that code
            // just before showing this frame.
            if (framesKey.equals("article-issue")) {
                getArticleIssueDialog().setArticleCode(this.recentArticleCode);
            }

            // previousFramesKey records the frame being left; this is the only place it is
            // written.
            previousFramesKey = activeFramesKey;
            activeFramesKey = framesKey;

            updateGUI();
        }
    }

    // display order information
    //
    public void displayOrderData ( HashMap<String, String> orderData ) {
        // The device ID line appears only if an ID is set; a null orderData adds a waiting notice,
        // otherwise customer, project and collect are appended, and a missing map key prints as
        // "null".
        String text = "";

        if (!deviceId.equals(""))
            text += "Geräte ID: " + deviceId;

        if ( orderData == null) {
            text += "\n\nWarte auf Auftragsdaten...";
        }
        else {
            text += "\nKunde: " + orderData.get("customer");
            text += "\nProjekt: " + orderData.get("project");
            text += "\nAbholung: " + orderData.get("collect");
        }

        factSheet.setText(text);

        updateGUI();
    }

    /**
     * Chooses one of three overlay states: offline on any frame but settings, so settings stay
     * reachable without a network; connected, where setIdle hides the overlay and shows the photo
     * button; or not yet active, which also creates avConnect on first use.
     */
    public void updateGUI () {

        if ( offlineMode && ! getActiveFramesKey().equals("settings") ) {
            getBusyOverlay().display("Kein Netzwerk");

        } else if ( (avConnect != null) && avConnect.isConnected() ) {
            setIdle();

        } else {
            if ( avConnect == null )
                avConnect = new AVConnectHandler ( MainActivity.this, prevConnectedState );

            getBusyOverlay().display("Nicht aktiv - bitte aktiviere eine Abholung");
        }

        updateNetworkIcon ();
    }

	// build our UI from code
	//
	protected void createUI () {

		// create a frame that holds all frames and occupies the whole app window
		mainContent = new FrameLayout(this);

        // The main frame is added first, so it sits at the bottom of the FrameLayout stack.
        createMainFrame();

        // fill app frames map - order matters!

        settingsDialog = new SettingsDialog(this);
        // Children added later draw on top in a FrameLayout, so the dialogs cover the main frame
        // and the busy overlay, added last, covers everything.
        mainContent.addView(settingsDialog);
        frames.put("settings", settingsDialog);

        articleIssueDialog = new ArticleIssueDialog(this);
        mainContent.addView(articleIssueDialog);
        frames.put("article-issue", articleIssueDialog);

		busyFrame = new BusyOverlay ( this );
		mainContent.addView(busyFrame);
		frames.put("busy", busyFrame);

		setContentView(mainContent);
	}

	// create Main Frame from XML layout
	//
	protected void createMainFrame () {
		View mainFrame = getLayoutInflater().inflate(R.layout.main, null);
		
		mainContent.addView(mainFrame);

        photoButton = mainFrame.findViewById(R.id.photoButton);
		scanButton = mainFrame.findViewById(R.id.scanButton);
		// The scan button starts hidden, although its click listener below is still wired to
		// startScan.
		scanButton.setVisibility(View.GONE);
		networkIcon = mainFrame.findViewById(R.id.networkIcon);
        networkIconActive = mainFrame.findViewById(R.id.networkIconActive);
		ImageView logo = mainFrame.findViewById(R.id.banner);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Splits the screen width into two side-by-side text boxes; for example, 1920 px wide at
        // density 2 gives a margin of 28 and a box width of 960 − 28 = 932 px.
        int halfWidth = metrics.widthPixels / 2;
        int margin = Math.round(14 * metrics.density);
        int boxWidth = halfWidth - margin;

        errorDisplay = mainFrame.findViewById(R.id.errorDisplay);
        errorDisplay.setTextColor(Color.parseColor("#ff0000"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams ( boxWidth, ViewGroup.LayoutParams.WRAP_CONTENT );
        // The error box sits to the right of the fact sheet and below the banner, with margins on
        // the top, right and bottom only.
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.factSheet);
        lp.addRule(RelativeLayout.BELOW, R.id.banner);
        lp.setMargins ( 0, margin, margin, margin );
        errorDisplay.setLayoutParams ( lp );
        errorDisplay.setVisibility ( View.VISIBLE );

        factSheet = mainFrame.findViewById(R.id.factSheet);
		// If the layout has no factSheet view, the process exits at once.
		if (factSheet == null) {
            Log.e(  "Debug", "factSheet not found" );
			System.exit(0);
		}
		factSheet.setTextColor(Color.parseColor("#000000"));
		lp = new RelativeLayout.LayoutParams(boxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.banner);
        // Mirrors the error box: placed below the banner at the left edge, with left, top and
        // bottom margins.
        lp.setMargins ( margin, margin, 0, margin );
		factSheet.setLayoutParams ( lp );
		factSheet.setText("Warte auf Auftragsdaten...");
		factSheet.setVisibility(View.VISIBLE);

		// Registered under "main" here, so every frames entry exists before onCreate calls
		// showFrame.
		frames.put("main", mainFrame);

        // set click listeners
        //
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
                takePhoto();                                   // camera target mode
			}
		});

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                startScan();                                    // scan mode
            }
        });
		
	    logo.setOnClickListener(new View.OnClickListener() {						// count logo clicks

		    @Override 
		    public void onClick ( View v ) {
		        countLogoTap();													// allow on screen settings change
		    }
		});
	}

	public void countLogoTap () {
		final long maxGap = 1 * 1000;								// max interval in ms between 2 taps
		long now = System.currentTimeMillis();
        // A tap more than 1000 ms after the previous one restarts the count; taps at 0, 700 and
        // 1400 ms reach 3 and open settings, while a gap from 0 to 1500 ms restarts at 1.
        if ((lastLogoTapTime + maxGap) < now)
            logoTapCtr = 0;												// restart tap counting

        lastLogoTapTime = now;
        logoTapCtr++;
        Log.e("Debug", "tap: " + logoTapCtr);
        // The third tap in a row opens the settings frame and resets the counter.
        if ( logoTapCtr > 2 ) {
            logoTapCtr = 0;												// restart tap counting
            showFrame("settings");										// go to settings special frame
        }
	}
	
	// get busy overlay object
	//
	public BusyOverlay getBusyOverlay () {
		return busyFrame;
	}

    public TextView getErrorDisplay () {
        return errorDisplay;
    }

    public ArticleIssueDialog getArticleIssueDialog () {
        return articleIssueDialog;
    }
	
	// get object for setting menu
	//
	public SettingsDialog getSettingsDialog () {
		return settingsDialog;
	}

	// get host name String
	//
	public String getHost () {
		return host;
	}
	
	public String getStringDeviceId () {
		return deviceId;
	}

    // return the device ID as an Integer, -1 if it is not numeric
    //
    public int getIntegerDeviceId () {
        // Integer.parseInt throws NumberFormatException for non-numeric, empty, null or
        // out-of-range input, so each of these yields -1; "42" gives 42, while "A7" and
        // "99999999999" give -1.
        try {
            return Integer.parseInt(deviceId);
        }
        catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public String getDeviceAuth () {
        return devicePWD;
    }
	
	// setter for settings menu
	//
	public void setHost ( String host ) {
		this.host = host;
	}

	public void setDeviceId ( String deviceId ) {
		this.deviceId = deviceId;
	}

    // setter for settings menu
    //
    public void setDeviceAuth ( String devicePWD ) {
        this.devicePWD = devicePWD;
    }

    // called from settings menu
	//
	public void saveSettings() {
		// Writes all three values under the same keys that onCreate reads; commit writes
		// synchronously, so the next onCreate sees them.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = prefs.edit();
        
        prefsEd.putString("host", host );
        prefsEd.putString("deviceId", deviceId );
        prefsEd.putString("devicePWD", devicePWD );
        prefsEd.commit();
    }

    public boolean isOnline() {
        // A missing active network or any exception counts as offline.
        boolean rc = false;             // fail close!
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            rc = ( netInfo != null );
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;             // fail close!
        }
        return rc;
    }

    public boolean hasPermissions () {
        // Returns false at the first permission that is not granted; true needs all of them
        // granted.
        for (int i=0; i<PERMISSIONS.length; i++) {
            if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean permissionsGranted = true;
            // An empty grantResults array leaves the flag true, and takePhoto then rechecks
            // through hasPermissions.
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            // On grant, the photo flow restarts from the beginning and reuses the output URI
            // cached during the first attempt.
            if ( permissionsGranted )
                takePhoto();

            else
                Toast.makeText(this, "permissions denied",
                        Toast.LENGTH_LONG).show();
        }
    }

    private synchronized Uri createOutputFileUri () {
        Log.d (  "upload",  "creating output file uri" );
        // Determine Uri of camera image to save.
        File photosDir = new File(getFilesDir(), "photos");
        // A plain file named photos would block mkdirs, so it is removed first.
        if ( photosDir.exists() && ( ! photosDir.isDirectory() ) ) {
            Log.d (  "upload",  "parent directory " + photosDir.getPath() + " exists but is not a directory - deleting" );
            photosDir.delete();
        }
        if ( ! photosDir.exists() ) {
            Log.d (  "upload",  "creating cam photo directory " + photosDir.getPath() );
            // On failure this returns null; the cache in getOutputFileUri stays null, so the next
            // call tries again.
            if ( ! photosDir.mkdirs() ) {
                Toast.makeText(this, "creating photo destination directory failed",
                        Toast.LENGTH_LONG).show();
                Log.d (  "upload",  "creating parent directory " + photosDir.getPath() + " failed" );
                return null;
            }
            Log.d (  "upload",  "just created parent directory is a directory: " + photosDir.isDirectory() );
        }

        File mFile = new File(photosDir, fileName);
        // Any earlier picture with the same name is deleted, so the camera writes into a fresh
        // file.
        if ( mFile.exists() ) {
            Log.d (  "upload",  "deleting cam photo destination file " + mFile.getPath() );
            mFile.delete();
        }

        // The authority must match a FileProvider declared for this app, and the file must lie in
        // a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri newFileURI = FileProvider.getUriForFile
                (MainActivity.this, "at.co.aldera.device.provider", mFile);
        Log.d (  "upload",  "content uri for " + mFile.getPath() + "\n" + newFileURI.toString() );

        return newFileURI;
    }

    private Uri getOutputFileUri() {
        // The URI is created only once per photo; onActivityResult clears it after the upload
        // handover, so the next capture builds it again.
        if ( outputFileUri == null )
            outputFileUri = createOutputFileUri ();
        return outputFileUri;
    }

    /** create an intent for starting the system camera
     * @return the camera intent writing to the output file uri
     */
    private Intent createCamIntent() {

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
        // EXTRA_OUTPUT makes the camera app store the full image at this URI instead of returning
        // a thumbnail in the result data.
        i.putExtra( MediaStore.EXTRA_OUTPUT, getOutputFileUri() );
        // Lets the camera app write to this app's content URI.
        i.addFlags ( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

        return i;
    }

    // start zxing class to scan a barcode
    //
    protected void startScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        ArrayList<String> barcodeFormats = new ArrayList<String>();
        // Only these two 1D formats are accepted; the result comes back in onActivityResult
        // through the ZXing branch.
        barcodeFormats.add("CODE_39");
        barcodeFormats.add("CODE_128");
        intentIntegrator.setDesiredBarcodeFormats( barcodeFormats);
        intentIntegrator.setBeepEnabled(false);
        // use camera 0
        intentIntegrator.setCameraId(0);
        intentIntegrator.setPrompt("SCAN");
        intentIntegrator.setBarcodeImageEnabled(false);
        intentIntegrator.initiateScan();
    }

    private void takePhoto () {
        Intent takePictureIntent = createCamIntent();
        // If no camera app can handle the intent, nothing happens, although createCamIntent has
        // already prepared the output file and deleted any old picture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Missing permissions trigger a request, and onRequestPermissionsResult calls
            // takePhoto again if all are granted.
            if (hasPermissions())
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
            else
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
        }
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        Log.e ( "Debug", "activity resultCode: " + resultCode );

	    if ( requestCode == REQUEST_CODE_TAKE_PHOTO) {
            Log.d(  "upload",  "camera result code: " + resultCode );
            if ( resultCode == RESULT_OK ) {
                Log.d(  "upload",  "got result, checking for file" );
                // The URI is cleared only after a successful handover; after a cancelled capture
                // it stays cached and the next takePhoto reuses it.
                if ( outputFileUri != null ) {
                    Log.d(  "upload",  "uploading from uri" );
                    uploader.uploadUri(outputFileUri, "autoupload" );
                    outputFileUri = null;
                }
                else {
                    Log.d(  "upload",  "outputFileUri is surprisingly null" );
                }
            }
            else {
                Log.e( "upload",  "no photo taken?" );
                Toast.makeText(this, "Foto verworfen",
                        Toast.LENGTH_LONG).show();
            }
        }

		else {	// result from ZXing scan

		    // parseActivityResult returns null for request codes that are not ZXing's, so
		    // unrelated results fall through without effect.
		    final IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		    if (res != null) {
		        if (res.getContents() == null)
                {
                    getErrorDisplay().setText ( "Scan abgebrochen" );
                    Log.e(  "Debug", "cancelled scan" );
                }
                else {
                    // scan successful
                    recentArticleCode = res.getContents();
                    // If the article-issue frame is already active, showFrame returns early and
                    // the dialog keeps its previous code.
                    showFrame("article-issue");
                }
            }
		}
	}
}
