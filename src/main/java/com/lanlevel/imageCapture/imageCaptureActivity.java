/*
 * Shows a full-screen camera preview with front or back guideline art and help text, takes one
 * photo, and hands the caller the path of an encrypted thumbnail. Settings come in as intent
 * extras in onCreate, and the SurfaceHolder callbacks open, configure, preview and release the
 * Camera kept in mCamera. A capture runs from the shoot button through autoFocus, AFCallback,
 * takePicture and mPictureCallback to storeAndExit. storeAndExit calls saveJpegFile, which uses
 * encryptByteArray, and the activity then finishes with RESULT_OK or RESULT_CANCELED. The debounce
 * flag is set on the first shutter request and never cleared, so each launch yields at most one
 * capture.
 */
package com.lanlevel.imageCapture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activity is its own SurfaceHolder callback, so the camera is opened and released with the
 * preview surface rather than in onResume or onPause.
 */
public class imageCaptureActivity extends Activity implements SurfaceHolder.Callback {
	
	/*Member variables */
    private Camera mCamera;
    private Intent mIntent;
    /**
     * Set true after each startPreview call and false once surfaceDestroyed has stopped the
     * preview.
     */
    private boolean mPreviewRunning;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Becomes true on the first shutter request from the button or a key, and then blocks any
     * further takePicture calls.
     */
    private boolean debounce = false;
    private RelativeLayout pane;
    /**
     * Chosen in surfaceCreated as the largest supported picture size whose width does not exceed
     * imageWidth.
     */
    private Camera.Size imageSize;
    private int quality;
    /**
     * Upper bound on the picture width, from the "size" extra, with 1600 as the default.
     */
    int imageWidth;
    private String authToken;
    private RelativeLayout controls;
    private RelativeLayout textCenter;
    private RelativeLayout text;
    
    int screenWidth;
    int screenHeight;
    private boolean isFront;
    
    int thumbWidth;
    int thumbHeight;    	
    /**
     * File names for the full image and thumbnail of each side; they are always joined to
     * privatePath and used as is, with no extension.
     */
    public static String FRONT_FILE="cff";
    public static String BACK_FILE="cbf";
    public static String FRONT_THUMB="cft";
    public static String BACK_THUMB="cbt";
    /**
     * Built in onCreate as "/data/data/" plus the package name and a trailing slash, so the names
     * above can be appended directly.
     */
    private String privatePath;
    private String overlayText;
    private float textSize;
    private String TAG="ExampleDeposit";

    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);

	        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	        
	        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	        
	        RelativeLayout.LayoutParams textCenterParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);

	        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);

	        
	        // Make app full-screen -- no status bar
	        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        Display display = getWindowManager().getDefaultDisplay();
			screenWidth  = display.getWidth();
			screenHeight = display.getHeight();

			// Gives a 4:3 width for the screen height; for example, a height of 480 gives
			// (480/3)*4 = 640. It is only logged.
			int layoutWidth = (screenHeight/3)*4;
			// The control strip takes an eighth of the width and the text area takes the rest; on
			// an 800-pixel screen that is 100 and 700.
			int controlWidth = screenWidth/8;
			int centerControlWidth = screenWidth - controlWidth;
			Log.d(TAG, "LayoutWidth: " + String.valueOf(layoutWidth));
			Log.d(TAG, "ScreenHeight: " + String.valueOf(screenHeight));
			Log.d(TAG, "ScreenWidth: "  + String.valueOf(screenWidth));
	        
			// LayoutParams are used to set the size of the relative layout
	        RelativeLayout.LayoutParams controlPanelParams = new RelativeLayout.LayoutParams(
	                         controlWidth, RelativeLayout.LayoutParams.FILL_PARENT);
	        RelativeLayout.LayoutParams centerControlPanelParams = new RelativeLayout.LayoutParams(
                    	     centerControlWidth, RelativeLayout.LayoutParams.FILL_PARENT);
	        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                	     RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);


	        // Create a relative parent layout so we can throw further items on top of the surface view
	        pane=new RelativeLayout(this);
	        pane.setLayoutParams( parentParams );

	        // Get the values that were passed in
	        mIntent = this.getIntent();
	        // Each extra falls back to its default when it is missing: front side, 1600 width,
	        // quality 30 and a 120 × 60 thumbnail.
	        isFront = mIntent.getBooleanExtra("front", true);
	        imageWidth = mIntent.getIntExtra("size", 1600);
	        quality = mIntent.getIntExtra("quality", 30);
	        thumbWidth = mIntent.getIntExtra("thumbWidth",120);
	        thumbHeight = mIntent.getIntExtra("thumbHeight", 60);
	        overlayText = mIntent.getStringExtra("overlayText");
	        privatePath = "/data/data/" + getPackageName() + "/";
	        textSize = mIntent.getFloatExtra("textSize", 12);
	        // Its bytes become the AES key in saveJpegFile, so the token must be present and 16,
	        // 24 or 32 bytes long. Otherwise encryption fails and the capture returns
	        // RESULT_CANCELED.
	        authToken = mIntent.getStringExtra("authToken");

	        // Create the surfaceview (camera viewer)
	        mSurfaceView = new SurfaceView(this);
	        mSurfaceView.setLayoutParams( parentParams );
	        mSurfaceHolder = mSurfaceView.getHolder();
	        mSurfaceHolder.addCallback(this);
	        // Push buffers are the surface type the camera preview needs on older Android
	        // releases; later releases set it automatically.
	        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	        // Add the surface view
	        pane.addView(mSurfaceView);
	        
	        // Create a layout to hold all of the controls
	        String pkgName = getPackageName();
	        Resources res = getResources();
	        // getIdentifier looks drawables up by name at run time and returns 0 when no resource
	        // has that name.
	        int controlBackId = res.getIdentifier("widget_back", "drawable", pkgName);
	        controls = new RelativeLayout( this );
	        // Pins the control strip to the right edge, leaving the left part to textCenter.
	        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        controls.setLayoutParams( controlPanelParams );
	        controls.setBackgroundResource( controlBackId );
	        controls.setPadding(5, 5, 5, 5);
   
	        // Create the cancel button and associated parameters
            Button cancelPic = new Button( this );
            int cancelId = res.getIdentifier("cancel", "drawable", pkgName);
            cancelPic.setBackgroundResource( cancelId );
            cancelParams.addRule( RelativeLayout.ALIGN_PARENT_TOP ); 
            cancelParams.addRule( RelativeLayout.CENTER_IN_PARENT);
            cancelPic.setLayoutParams( cancelParams );

	    	// Create the shoot button and associated parameters
            Button shootButton = new Button ( this );
            int shootId = res.getIdentifier("take_pic", "drawable", pkgName);
            shootButton.setBackgroundResource( shootId );
            buttonParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
	        buttonParams.addRule( RelativeLayout.CENTER_IN_PARENT );
	        shootButton.setLayoutParams( buttonParams );

            // Set up the cancel button
		    cancelPic.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// Returns the incoming intent unchanged, so the caller gets no "pictureSaved"
		        	// extra on cancel.
		        	setResult(Activity.RESULT_CANCELED, mIntent);
		        	finish();
		        }
		    });

        
		    // Create the layout for the camera guidelines 
		    ImageView overlay = new ImageView( this );       // Overlay the guidelines on the preview
		    TextView helpText = new TextView( this );
		    helpText.setText(overlayText);
		    helpText.setTextColor(Color.parseColor("#00ebff"));
		    helpText.setTypeface(Typeface.DEFAULT_BOLD);
		    helpText.setTextSize(textSize);
		    // The help text starts three quarters of the way down the screen; for example, 480 / 4
		    // * 3 = 360 pixels.
		    int textEnd = (screenHeight/4)*3;

            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textParams.setMargins(0,textEnd,0,0);
           
            // Create a second center for centering our text (easier to do that way)
		    text = new RelativeLayout( this );
		    textCenter = new RelativeLayout( this );
            // textCenter covers only the area left of the control strip, so CENTER_HORIZONTAL
            // centres the text over the preview rather than the whole screen.
            centerControlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    textCenter.setLayoutParams(centerControlPanelParams);

            text.setLayoutParams(textParams);
		    text.addView(helpText);
            textCenter.addView(text);
            // Pick the guidelines drawable for the front or the back of the check
		    String guideDrawable = "backguidelines";
		    // The guideline image defaults to the back of the check unless the "front" extra is
		    // true, which is also its default.
		    if (isFront) {
		    	guideDrawable = "frontguidelines";
		    }
        	
	        int guideId = res.getIdentifier(guideDrawable, "drawable", pkgName);
		    overlay.setImageResource(guideId);
		    overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
		    // Add the guidelines and the text on top of the preview
		    pane.addView( overlay );
		    // The order of addView sets the stacking: preview at the bottom, then guidelines, then
		    // text, then the controls on top.
		    pane.addView( textCenter );
		    
	        // Debounce the button
            shootButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if (!debounce) {
                          debounce=true;
                          // The picture is taken in AFCallback once focusing finishes, not here.
                          mCamera.autoFocus(new AFCallback());
                	}
                }      
            });

            // Add the buttons to the control panel
            controls.addView( shootButton );
            controls.addView( cancelPic );
            
            // Add the control panel
            pane.addView( controls );
            setContentView(pane);
	    }

	/**
	 * Takes the picture whether focusing succeeded or not; the success flag is only reported,
	 * never checked.
	 */
	class AFCallback implements Camera.AutoFocusCallback {
	      @Override
	      public void   onAutoFocus(boolean success, Camera camera) {
	        // The autofocus result is ignored; the picture is taken either way
	        Log.d("ImageCapture", "AutoFocus has copleted");
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, mPictureCallback);
	        }
	  }

    // Implement picture taken callback
	    Camera.PictureCallback mPictureCallback =   new Camera.PictureCallback() {
	        // The current colour effect is read from the camera that took the picture and passed
	        // on with the JPEG bytes.
	        public void onPictureTaken(byte[] imageData, Camera c) {
	        	Log.e(TAG,"PICTURE CALLBACK: data.length = "+imageData.length);
	        	Camera.Parameters params = c.getParameters();
	        	String colorMode = params.getColorEffect();
	        	Log.d(TAG,"Current Color Mode: " + colorMode);


	        	storeAndExit(imageData, colorMode);
	        	
	        }
	    };
	    
	    
	    /**
	     * Decodes the JPEG, saves it, and always finishes the activity. The result is RESULT_OK
	     * with "pictureSaved" set to the thumbnail path for the captured side, or RESULT_CANCELED
	     * when saving fails.
	     */
	    public void storeAndExit(byte[] imageData,String colorMode) {
    
		     // Create a bitmap from the byte array 
		     ByteArrayOutputStream out = new ByteArrayOutputStream();
		     Bitmap myMap = BitmapFactory.decodeByteArray(imageData,0,imageData.length);
	    	 // Save the jpeg file (both normal and thumbnail)
		     if (saveJpegFile(myMap)) {
		    	 if (isFront) {
		    		 // Send the path of the front thumbnail
		    		 mIntent.putExtra("pictureSaved",privatePath + FRONT_THUMB);
		    	 } else {
		    		// Send the path of the back thumbnail
		    		 mIntent.putExtra("pictureSaved",privatePath + BACK_THUMB);
		    	 }
	        	 setResult(Activity.RESULT_OK, mIntent);
		     } else {
	        	 setResult(Activity.RESULT_CANCELED, mIntent);
		     }
		     // Finish and return the result
        	 finish();
	    }

	    /**
	     * Writes the full image and the thumbnail for the current side, each compressed to JPEG at
	     * the requested quality and then encrypted. It returns the full image's compress result,
	     * or false when creating, encrypting or writing a file fails.
	     */
	    private boolean saveJpegFile(Bitmap myMap) {
	    	// Scale the bitmap down to the thumbnail size
	    	Bitmap myBitmap = Bitmap.createScaledBitmap(myMap,thumbWidth,thumbHeight,false);

	    	// We're going to save the bitmap as a file
			try {
	            // myBitmap was scaled to exactly thumbWidth × thumbHeight (120 × 60 by default),
	            // ignoring the photo's aspect ratio. It is made before myMap is recycled further
	            // down.
	            File  file = null;
	            File thumb = null;
	            if (isFront) {
	            	file  = new File( privatePath+FRONT_FILE );
	            	thumb = new File( privatePath+FRONT_THUMB);
	            } else {
	            	file  = new File( privatePath+BACK_FILE );
	            	thumb = new File( privatePath+BACK_THUMB );
	            }
	            // Old files for this side are removed first, so each capture writes into newly
	            // created files.
	            if( file.exists() )
	  		         file.delete();
	            if( thumb.exists() )
	  		         thumb.delete();

	            try {
					file.createNewFile();
					thumb.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					 return false;
				}
		        // Opening either stream can throw FileNotFoundException, which the outer catch
		        // handles by recycling myMap and returning false.
		        FileOutputStream data = new FileOutputStream( file );
		        FileOutputStream tcomp = new FileOutputStream( thumb );
	            byte [] encKey = authToken.getBytes();
		         
		        // Compress make a bytearray and then write the data
		        ByteArrayOutputStream os = new ByteArrayOutputStream();
                // quality comes from the "quality" extra (default 30) and runs from 0 to 100 for
                // JPEG.
                boolean hasCompressed = myMap.compress(Bitmap.CompressFormat.JPEG, quality, os);
	            byte[] encoded = this.encryptByteArray(encKey,os.toByteArray());
	        		        
		        try {
					// A failed encryption is turned into an IOException, so it takes the same path
					// that closes both streams and returns false.
					if (encoded == null) {
						throw new IOException("The image could not be encrypted");
					}
					data.write(encoded);
					data.flush();
					data.close();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						data.close();
						tcomp.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					return false;
				}
		        
                // The full bitmap is freed only after its encrypted bytes are written; the
                // thumbnail is a separate bitmap and still usable.
                myMap.recycle();
	            
	            ByteArrayOutputStream tos = new ByteArrayOutputStream();
	            myBitmap.compress(Bitmap.CompressFormat.JPEG, quality, tos);
	            byte[] tencoded = this.encryptByteArray(encKey,tos.toByteArray());
	            try {
					tcomp.write(tencoded);
					tcomp.flush();
					tcomp.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

	            myBitmap.recycle();
	            
	            // A false result from compressing the full image is reported only here, after both
	            // files have been written.
	            return hasCompressed;
	            
	        } catch (FileNotFoundException e1) {
	        	e1.printStackTrace();
	        	Log.d(TAG, "WTF? FAIL! " + e1.getMessage());
	        	myMap.recycle();
	        	return false;
	        }
	    }
	    
	    /**
	     * Encrypts with the provider's default mode and padding for "AES" and returns the
	     * ciphertext. Any of the listed exceptions, including InvalidKeyException for a key that
	     * is not 16, 24 or 32 bytes, is printed and gives null.
	     */
	    private byte[] encryptByteArray( byte[] key, byte[] clear ) {
	        try {
	            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");        
	            Cipher cipher = Cipher.getInstance("AES");
	            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	            return cipher.doFinal(clear);
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        } catch (InvalidKeyException e) {
	            e.printStackTrace();
	        } catch (IllegalBlockSizeException e) {
	            e.printStackTrace();
	        } catch (NoSuchPaddingException e) {
	            e.printStackTrace();
	        } catch (BadPaddingException e) {
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	        return null;	    	
	    }
	    
	    /**
	     * Frees both bitmaps' pixel memory; neither may be drawn after this call.
	     */
	    private void recycleMaps(Bitmap myMap,Bitmap greyScale) {
	    	myMap.recycle();
	    	greyScale.recycle();
	    }
	    

	    /** Used to convert the passed in Bitmap so it's all gray scale */
		public Bitmap convertToBlackAndWhite(Bitmap sampleBitmap) {

			// Create a new colormatric object and set the saturation to zero, then 
			// add that to a colormatrixColorFilter object. 
			ColorMatrix cm = new ColorMatrix();
			// A saturation of 0 makes the matrix map each pixel to its weighted luminance, giving
			// gray.
			cm.setSaturation(0);
			ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);

			// Take our bitmap that was passed and creat a new bitmap 
			Bitmap rBitmap=sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);

			// Create a paint object and set the color filter
			Paint myPaint=new Paint();
			myPaint.setColorFilter(f);

			// Create a new canvas object on the copied bitmap
			// The draw the returning bitmap with the greyfilter to the canvas
			Canvas myCanvas=new Canvas(rBitmap);
			// The copy is both the source and the target, so its own pixels are redrawn through
			// the gray filter.
			myCanvas.drawBitmap(rBitmap,0,0,myPaint);
			return rBitmap;
		}  
		
        /**
         * Handle keydown event.  I'm handling:
         * Back key
         * Camera key and DPAD center key
         */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Returns true when the key is handled. Back goes to the default handling and any
	        // other key returns false.
	        boolean ret = true;
	        
	        if ( keyCode == KeyEvent.KEYCODE_BACK )   // Check the Back Key
	        	ret = super.onKeyDown(keyCode, event);
	        else if ( keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) { // Otherwise, let's take the picture
	        	if(!debounce)         {// DEBOUCE THE BUTTON - don't take multiple pictures at the same time
	        		debounce=true;
	                // Unlike the on-screen button, the hardware keys take the picture at once,
	                // without autofocus first.
	                mCamera.takePicture(null, null, mPictureCallback);
	        	} 
	        } else
	        	ret = false;
	        return ret;
	    }
	    
	    /**
	     * The format and size arguments are not used. The method cancels any autofocus, applies
	     * the current parameters again unchanged, attaches the surface and starts the preview.
	     */
	    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {        
	    	// Cancel any autofocus in process
	        Camera.Parameters localParameters = mCamera.getParameters();
	        Log.d(TAG, localParameters.getColorEffect());  // default
	    	
	    	mCamera.cancelAutoFocus();
	        mCamera.setParameters(localParameters);
	        // Display the camera preview
	        try { 	 
	        	 // The preview must be attached to the surface before startPreview, or no frames
	        	 // appear on screen. A failure here is only printed, and the preview is started
	        	 // anyway.
	        	 mCamera.setPreviewDisplay(surfaceholder); 
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	}
 	            // Start the preview
	            mCamera.startPreview();
	            mPreviewRunning = true;
        }

	    /**
	     * Opens the default camera and sets its picture size to the largest supported size whose
	     * width is no more than imageWidth.
	     */
	    public void surfaceCreated(SurfaceHolder surfaceholder) {
	        // Get the camera object
	        mCamera=Camera.open();
	        // Get Paramaters and set values
	        Camera.Parameters localParameters = mCamera.getParameters();            
	        // Preview Sizes and Image Sizes
	        List<Camera.Size> previewSizes = localParameters.getSupportedPreviewSizes();
	        List<Camera.Size> imageSizes   = localParameters.getSupportedPictureSizes();
	        
	        // Now get the largest size that we want
	        // Sort the largest to smallest...
	    	  Collections.sort(imageSizes,Collections.reverseOrder(new Comparator<Camera.Size>(){
				  // Sorts null first, then by width, then by height. The reverseOrder wrapper
				  // flips this, so the largest size ends up at index 0.
				  public int compare(Camera.Size lhs, Camera.Size rhs) {
					  if(lhs==null){
						if(rhs==null){
						  return 0;
						}else{
						   return -1;
						  }
						}else if(rhs==null){
						 return 1;
						}else if(lhs.width<rhs.width){
						 return -1;
						}else if(lhs.width>rhs.width){
						 return 1;
						}else if(lhs.height<rhs.height){
						 return -1;
						}else if(lhs.height>rhs.height){
						 return 1;
						}else{
						return 0;
					   }
				   }
			  }));
	     
        	// This will set the size to the largest...
	        imageSize = imageSizes.get(0);
	        
	        // Step down until the width fits the requested size
	        int i = 0;
	        Log.e(TAG,String.format("imageSizes[%s] w[%s] x h[%s]",i,imageSize.width,imageSize.height)); 
	    	// Steps down the sorted list; for example, widths 2592, 2048, 1600 and 1280 with
	    	// imageWidth 1600 stop at 1600. If every size is wider than imageWidth, the smallest
	    	// one is kept.
	    	while((imageSize.width > imageWidth)&&(i < imageSizes.size()-1)) {
	    		imageSize = imageSizes.get(++i);
		        Log.e(TAG,String.format("imageSizes[%s] w[%s] x h[%s]",i,imageSize.width,imageSize.height)); 
	    	}
	        
	    	Log.e(TAG,String.format("Using imageSize w[%s] x h[%s]",imageSize.width,imageSize.height)); 
            // Set the desired image size
   	        localParameters.setPictureSize(imageSize.width, imageSize.height);
            // Set the paramters and the preview
            mCamera.setParameters(localParameters);
            // Start the preview
            mCamera.startPreview();
            // Set the preview flag
            mPreviewRunning=true;
	    }

	    /**
	     * The camera is released here so other apps can open it. It is opened again in
	     * surfaceCreated when a new surface appears.
	     */
	    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	    	Log.e(TAG,"surfaceDestroyed");
	        mCamera.stopPreview();
	        mPreviewRunning = false;
	        mCamera.release();
	    }
	    
        
}
