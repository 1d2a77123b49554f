/*
 * Serves a JavaScript plugin bridge that captures check images, reads them back decrypted, deletes
 * them and posts a signed deposit. execute stores the callback id and the app's private data
 * directory in fields, then routes by action name. Capture starts imageCaptureActivity and keeps
 * the JS callback open until onActivityResult decrypts the saved file and answers that callback.
 * Fetch and dispatch read the front or back file from the private directory, AES-decrypt it with
 * the auth token's bytes as the key, and Base64 it. Dispatch then adds both images to the payload,
 * hashes and signs it, builds an Auth header and POSTs the payload with a new HTTP client.
 */
package com.lanlevel.imageCapture;

import android.content.Intent;
import android.util.Log;

import com.lanlevel.crypto.MessageSign;
import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the native Android check image capture.
 * 
 * The execute() function handles four commands from JS: capture, fetch,
 * clear and dispatch.
 * Capture launches an image capture activity and, once an image has been
 * saved, calls back with the decrypted, Base64 encoded image.
 * 
 * The fetch command will decrypt and base64 encode the currently saved image. 
 * 
 * The clear command deletes the saved images and thumbnails.
 * 
 * The dispatch command signs and posts the deposit with both images.
 *  
 * The authToken value is required for the decryption of the file.
 * 
 */
public class LowResCapture extends Plugin {
    /**
     * Written by every execute call and read later by onActivityResult, so a second execute before
     * the capture activity returns redirects the capture result to the newer callback id.
     */
    private String callback;
    private Intent mIntent;
    /**
     * Ends with a slash because clear and encode append bare file names to it directly.
     */
    private String privatePath;

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        // Stored before routing so the asynchronous capture path can answer the same JS call once
        // the activity finishes.
        callback = callbackId;
        // Recomputed on every call; clear and both encode paths rely on it being set here before
        // they run.
        privatePath = "/data/data/" + this.ctx.getPackageName() + "/";
        PluginResult result = null;
        
        // Actions are matched by exact string; any other name falls through to a plain ERROR
        // result.
        if (action.equals("capture")) {
            result = launchImage(args);
        } else if (action.equals("fetch")) {
            result = encode(args);
        } else if (action.equals("clear")) {
            result = clear();
        } else if (action.equals("dispatch")) {
            // Only dispatch lets JSONException escape, so only it needs a catch here; the other
            // handlers turn their own exceptions into ERROR results.
            try {
                result = dispatch(args);
            } catch (JSONException e) {
                e.printStackTrace();
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        } else {
            result = new PluginResult(PluginResult.Status.ERROR);
        }
        return result;
    }
    
    /**
     * File.delete just returns false for a file that does not exist, and that result is ignored,
     * so clearing with nothing saved still reports OK.
     */
    private PluginResult clear() {
        File front = new File(privatePath + imageCaptureActivity.FRONT_FILE);
        File back = new File(privatePath + imageCaptureActivity.BACK_FILE);
        File front_thumb = new File(privatePath + imageCaptureActivity.FRONT_THUMB);
        File back_thumb = new File(privatePath + imageCaptureActivity.BACK_THUMB);
        front.delete();
        back.delete();
        front_thumb.delete();
        back_thumb.delete();
        
        return new PluginResult(PluginResult.Status.OK);
    }
    
    /**
     * Decrypts the file using the authToken and Base64 encodes it.
     * 
     * @param path
     * @param authToken
     * @return Base64 encoded check image
     */
    String encodeSavedImage(String path, String authToken) {
        try {
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file length, so the whole encrypted file is meant to be
            // held in memory at once.
            byte[] data = new byte[(int) file.length()];
            in.read(data);
            in.close();
            // The token's bytes in the platform default charset become the raw AES key, so a
            // 16-character ASCII token gives a 16-byte AES-128 key; a length other than 16, 24 or
            // 32 bytes fails in Cipher.init and yields null.
            byte[] finalBytes = decryptByteArray(authToken.getBytes(), data);
            if (finalBytes == null) {
                return null;
            }
            byte[] encodedData = Base64.encodeBase64(finalBytes);
            // Base64 output is pure ASCII, so decoding it as UTF-8 never alters a character.
            return new String(encodedData, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O failure; onActivityResult turns this null into an error
        // callback.
        return null;
    }
    
    /**
     * Returns an encoded version of one of the images based on the passed
     * parameters. The first argument in args should be a boolean whether to
     * grab the front image of the check. The second argument in args is the
     * authToken used to decrypt the image.
     * 
     * This will send a PluginResult for either and error, or a successful
     * result.
     * 
     * @param args front (boolean) - Whether the front image is fetched.
     *        authToken (String) - The authToken used to decrypt the image file
     *        stored on the filesystem.
     * @return
     */
    private PluginResult encode(JSONArray args) {
        try {
            // A missing or mistyped argument throws JSONException and ends in the ERROR result at
            // the bottom.
            boolean front = args.getBoolean(0);
            String authToken = args.getString(1);
            String output = encode(front, authToken);
            PluginResult result = null;
            // A null output covers a missing file, a read failure and a decryption failure alike,
            // with no detail passed back to JS.
            if (output == null) {
                result = new PluginResult(PluginResult.Status.ERROR);
            } else {
                result = new PluginResult(PluginResult.Status.OK, output);
            }
            return result;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new PluginResult(PluginResult.Status.ERROR);
    }
    
    /**
     * Grab the file with the passed name and decrypt it, and then encode it
     * using Base64. 
     * 
     * @param front - Should the front image of the stored check be loaded.
     * @param authToken - The authToken used to generate the AES key.
     * @return
     */
    private String encode(boolean front, String authToken) {
        try {
            File file = null;
            if (front) {
                // Uses the same file-name constants that clear deletes, so fetching after clear
                // fails with FileNotFoundException and returns null.
                file = new File(privatePath + imageCaptureActivity.FRONT_FILE);
            } else {
                file = new File(privatePath + imageCaptureActivity.BACK_FILE);
            }
            
            FileInputStream in = new FileInputStream(file);
                        
            byte[] data = new byte[(int) file.length()];
            in.read(data);            
            in.close();
            
            // Same decryption path as encodeSavedImage: a wrong token length or a wrong token
            // gives null rather than an exception.
            byte[] finalBytes = decryptByteArray(authToken.getBytes(), data);
            if (finalBytes == null) {
                return null;
            }
            byte[] encodedData = Base64.encodeBase64(finalBytes);
            
            return new String(encodedData, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * The bare "AES" transformation leaves mode and padding to the provider's defaults, so the
     * saved files must have been encrypted with those same defaults to decrypt here.
     */
    private byte[] decryptByteArray(byte[] keyVal, byte[] encryptedByteArray) {
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(keyVal, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // Decrypts the whole array in one call; with a padded mode, a wrong key usually shows
            // up as BadPaddingException.
            byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);
            return decryptedByteArray;

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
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
        // Null is the only failure signal callers get; all of them map it to an error.
        return null;
    }


    /**
     * Submit the deposit to the backend. This will return a PluginResult with
     * either a success or error depending on the HTTPReponse code.
     * @param args
     * @return
     * @throws JSONException
     */
    private PluginResult dispatch(JSONArray args) throws JSONException {
        // Arguments are positional: payload, url, header object, auth token, consumer secret,
        // timestamp, nonce, signature method, version, consumer key, base string and socket
        // timeout; any missing one throws to execute, which returns ERROR.
        String TAG = "LowResCapture";
        PluginResult result = null;
        Log.d(TAG, "dispatch: parsing params");
        
        // Get the POST params
        JSONObject payload = args.getJSONObject(0);
        String url = args.getString(1);
        Log.d(TAG, "url: " + url);
        JSONObject headers_obj = args.getJSONObject(2);
        
        // Collects the parameters that go into the Auth header; Hashtable rejects null keys and
        // values, and getString never returns null.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        
        // These parameters are packed into the Auth request header
        String auth_token = args.getString(3);
        headers.put("auth_token", auth_token);
        Log.d(TAG, "auth token: <<REMOVED>>");
        
        // Used only as the signing secret and never put into headers, so it does not appear in the
        // request.
        String consumer_secret = args.getString(4);
        Log.d(TAG, "consumer secret: <<REMOVED>>");
        
        
        String auth_timestamp = args.getString(5);
        headers.put("auth_timestamp", auth_timestamp);
        Log.d(TAG, "timestamp: " + auth_timestamp);
        
        String auth_nonce = args.getString(6);
        headers.put("auth_nonce", auth_nonce);
        Log.d(TAG, "auth nonce: " + auth_nonce);
        
        String auth_signature_method = args.getString(7);
        headers.put("auth_signature_method", auth_signature_method);
        Log.d(TAG, "signature method: " + auth_signature_method);

        String auth_version = args.getString(8);
        headers.put("auth_version", auth_version);
        Log.d(TAG, "auth_version: " + auth_version);
        
        String auth_consumer_key = args.getString(9);
        headers.put("auth_consumer_key", auth_consumer_key);
        Log.d(TAG, "consumer key: " + auth_consumer_key);
        
        // The base string is 'signed' to create the request signature;
        // its "{{bodyhash}}" placeholder is replaced by the hash of the payload
        
        String baseString = args.getString(10);
        
        //Get the socket timeout param
        int socketTimeout = args.getInt(11);
        
        Log.d(TAG, "dispatch: adding image data");
        // Both images are decrypted with the same auth token; if one fails, encode returns null
        // and JSONObject.put with a null value removes that key, so the payload is sent without
        // it.
        payload.put("frontImage", this.encode(true, auth_token));
        payload.put("backImage", this.encode(false, auth_token));
        
        // Stringify the request data.
        Log.d(TAG, "dispatch: stringifying request data");
        // This one string is both hashed and sent as the body, so any change to payload after this
        // line would make auth_body_hash disagree with what is posted.
        String payloadString = payload.toString();

        Log.d(TAG, "payload: <<REMOVED>>");
        
        // Create the request body hash (the body contains the deposit data, including images)
        Log.d(TAG, "dispatch: create auth_body_hash");
        String auth_body_hash = MessageSign.createHash(payloadString);
        headers.put("auth_body_hash", auth_body_hash);
        Log.d(TAG, "body hash is: " + auth_body_hash);
        
        Log.d(TAG, "dispatch: interpolating into baseString");
        // URLEncoder output uses only letters, digits, '.', '-', '*', '_', '+' and '%', so no '$'
        // or '\' reaches replaceAll's replacement syntax; a '+' in the hash becomes "%2B" and then
        // "%252B".
        baseString = baseString.replaceAll("\\{\\{bodyhash\\}\\}", LowResCapture.urlEncode(LowResCapture.urlEncode(auth_body_hash))); //The body hash is URL encoded twice
        Log.d(TAG, "baseString is: " + baseString);
        
        // Create the signature value
        Log.d(TAG, "dispatch: creating a signature");
        String auth_signature = MessageSign.signMessage(consumer_secret, baseString);
        // A failed signature stops dispatch before any network request is made.
        if (auth_signature == null) {
            return new PluginResult(PluginResult.Status.ERROR);
        }
        headers.put("auth_signature", auth_signature);
        
        // For inclusion in the request header, request data is packed into
        // A comma-separated value
        Log.d(TAG, "dispatch: creating final auth header");
        // Starts with an empty realm, and each following pair adds a leading comma.
        String Auth = "Auth realm=\"\"";

        // Hashtable enumeration order is unspecified, so the order of pairs in the header can
        // vary; each key and value is URL-encoded once, e.g. auth_nonce "a b" gives
        // ,auth_nonce="a+b".
        Enumeration<String> e = headers.keys();
        // iterate through Hashtable keys Enumeration
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            String key_val = headers.get(key);
            Auth = Auth + "," + LowResCapture.urlEncode(key) + "=\"" + LowResCapture.urlEncode(key_val) + "\"";
        }
        // Added to the caller's header object, replacing any "Auth" entry it already had, so it is
        // sent along with the caller's own headers.
        headers_obj.put("Auth", Auth);
        Log.d(TAG, "Auth is: <<REMOVED>>");
        
        // Submit the request to the backend
        Log.d(TAG, "dispatch: sending off XHR");

        try {
            Hashtable responseMap = sendPostRequest(url, payloadString, headers_obj, socketTimeout);
            // The status code was boxed as an Integer by sendPostRequest; this cast relies on
            // that.
            int code = (Integer) responseMap.get("code");
            String message = responseMap.get("message").toString();

            // Only status 200 counts as success; any other status, including other 2xx codes,
            // returns ERROR with the response body as the message.
            if (code == HttpStatus.SC_OK) {
                result = new PluginResult(PluginResult.Status.OK, message);
            } else {
                result = new PluginResult(PluginResult.Status.ERROR, message);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            // Any transport failure, including a socket timeout, is reported with the same fixed
            // error-key message.
            result = new PluginResult(PluginResult.Status.ERROR, "[\"error.deposit.timeout\"]");
        }

        return result;
    }

    /**
     * Submit the deposit with the data, setting each entry of headers as a
     * request header.
     * 
     * @param url
     * @param payloadString
     * @param headers
     * @param socketTimeout
     * @return
     * @throws IOException
     */
    private Hashtable sendPostRequest(String url, String payloadString, JSONObject headers, int socketTimeout) throws IOException {
        
        // A new client is created for each request, and its connection manager is shut down only
        // after the body has been read.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url); 
        
        // The timeout is in milliseconds; zero or a negative value leaves the client's default in
        // place.
        if(socketTimeout > 0) {
            httppost.getParams().setIntParameter("http.socket.timeout", socketTimeout);
        }

        
        try {
            // Try to add the headers
            @SuppressWarnings("unchecked")
            Iterator<String> mIterator = headers.keys();
            while(mIterator.hasNext()){
                String k = mIterator.next();
                // Header values are converted with toString, so numbers and booleans in the JS
                // object become their text form.
                String v = headers.get(k).toString();
                // setHeader replaces any earlier header with the same name rather than adding a
                // second one.
                httppost.setHeader(k, v);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }

        // Add our data
        httppost.setEntity(new StringEntity(payloadString, "UTF-8"));
        // Post it to the server
        HttpResponse response = httpclient.execute(httppost);
        Log.d("LowResCapture.sendPostRequest", "response.getStatusLine() = " + response.getStatusLine());
                          
        Hashtable result = new Hashtable();
        // Autoboxed to Integer here, the type dispatch casts back when it reads "code".
        result.put("code", response.getStatusLine().getStatusCode());
        // Get the response body, whatever the status
        String response_str = EntityUtils.toString(response.getEntity());
        result.put("message", response_str);
        // Must come after EntityUtils.toString, because the entity streams from the open
        // connection.
        httpclient.getConnectionManager().shutdown();

        return result;
        
    }

    
    
    
    /**
     * Launch the new image capture activity using the passed parameters. 
     * 
     * The args JSONArray should have eight elements in order to perform
     * the image capture.
     * 
     * args(0) should be a boolean for whether the front of the check is
     * being captured.
     * args(1) is the integer size for the image to be scaled to. If null,
     * default is set to 1600.
     * args(2) is the integer quality for the saved file. If null, default is
     * set to 30.
     * args(3) is the integer width for the thumbnail to be scaled to. If 
     * null, default is set to 120.
     * args(4) is the integer height for the thumbnail to be scaled to. If 
     * null, default is set to 60.
     * args(5) is the String to be overlayed on the image. If null, default is
     * set to "Front of Check".
     * args(6) is the float size of the text overlay. If null, default is set
     * to 12.
     * args(7) is the String authToken. If null, an error is returned.
     * 
     * @param args - [boolean front, int size, int quality, int thumbWidth,
     *        int thumbHeight, String overlayText, float textSize, String authToken]
     * @return
     */
    private PluginResult launchImage(JSONArray args) {
        PluginResult result;

        try {
            boolean front = args.getBoolean(0);
            // isNull is true both for a JSON null and for an index past the end, so a shorter args
            // array still gets the defaults.
            int size = (args.isNull(1)) ? 1600 : args.getInt(1);
            int quality = (args.isNull(2)) ? 30 : args.getInt(2);
            int width = (args.isNull(3)) ? 120 : args.getInt(3);
            int height = (args.isNull(4)) ? 60 : args.getInt(4);
            String overlayText = (args.isNull(5)) ? "Front of Check" : args.getString(5);
            float textSize = (args.isNull(6)) ? 12 : (float) args.getDouble(6);
            
            // The token is checked before an intent is built, so a missing token never starts the
            // activity.
            if (args.isNull(7)) {
                Log.e("LowResCapture.launchImage", "Could not get authentication token. Cannot proceed.");
                return new PluginResult(PluginResult.Status.ERROR);
            }
            String authToken = args.getString(7);
            
            
            // These extras are the interface to imageCaptureActivity; the token sent here is read
            // back from the result intent in onActivityResult.
            mIntent = new Intent(ctx, imageCaptureActivity.class);
            mIntent.setAction(Intent.ACTION_PICK);
            mIntent.putExtra("quality", quality);
            mIntent.putExtra("front", front);
            mIntent.putExtra("size", size);
            mIntent.putExtra("thumbWidth", width);
            mIntent.putExtra("thumbHeight", height);
            mIntent.putExtra("overlayText", overlayText);
            mIntent.putExtra("textSize", textSize);
            mIntent.putExtra("authToken", authToken);
            
            // Request code 0 is never checked, because onActivityResult ignores requestCode.
            ctx.startActivityForResult(this, mIntent, 0);
            // NO_RESULT with keepCallback leaves the JS callback open, so the later success or
            // error sent from onActivityResult can still reach it.
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);

        } catch (JSONException e) {
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.ERROR);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On success the file path and token come from the returned intent, not from fields, so
        // this method needs no state from launchImage except the callback id.
        if (resultCode == ctx.RESULT_OK) {
            
            String path = intent.getStringExtra("pictureSaved");
            String authToken = intent.getStringExtra("authToken");
            
            // Uses the decrypt-and-encode path; a null result, whether from a missing file, a read
            // failure or a wrong key, becomes a plain error callback.
            String image = encodeSavedImage(path, authToken);
            if (image != null) {
                this.success(new PluginResult(PluginResult.Status.OK, image), this.callback);
            } else {
                this.error(new PluginResult(PluginResult.Status.ERROR), this.callback);
            }        
        } else if (resultCode == ctx.RESULT_CANCELED) {
            // The "CANCELLED" message lets JS tell a user cancel apart from a failure, which has
            // no message.
            this.error(new PluginResult(PluginResult.Status.ERROR, "CANCELLED"), this.callback);
        } else {
            this.error(new PluginResult(PluginResult.Status.ERROR), this.callback);
        }
    }
    
    // URL encodes the value as UTF-8
    private static String urlEncode(String url) {
        String enc = null;
        try {
            // Produces form encoding, so a space becomes "+" rather than "%20"; UTF-8 is a charset
            // every Java platform must support, so the catch is not reached in practice.
            enc = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Just leave it as null.
        }
        return enc;
    }

}
