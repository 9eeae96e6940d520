/*
 * Shows a username and password form inside a given container and, on submit, sends a form-encoded
 * payment request on a background task, then reports the outcome to an IPaymentResult callback.
 * showUI has to run first, because its click handler stores the typed credentials in mUser and
 * mPassword, which sendPaymentRequest then reads. initPayment builds the request fields and calls
 * getEncKey to encrypt the credentials with a key built from SHARED_KEY plus the current date.
 * Both use one GregorianCalendar, so the invoice number, timestamp and key date all come from the
 * same instant. SPNetworkTask posts the body and passes the raw response text to a listener, which
 * reads an XML responseCode and treats "00" as success.
 */
package com.allatra.payments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allatra.R;
import com.allatra.helper.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamsungPointPayment implements IPayment {
    private static final String PARTNER_ID = "YOUR_PARTNER_ID";
    private static final String SHARED_KEY = "YOUR_SHARED_KEY";
    private static final String STORE_ID = "0009";
    private static final String url = "http://203.0.113.17/SamsungAPI/AuthPayment";

    private static final String BASKET = "BASKET";
    private static final String PARTNERID = "PARTNERID";
    private static final String STOREID = "STOREID";
    private static final String INVOICENO = "INVOICENO";
    private static final String AMOUNT = "AMOUNT";
    private static final String TIMESTAMP = "TIMESTAMP";
    private static final String USERNAME = "USERNAME";
    private static final String ENCKEY = "ENCKEY";
    private static final String VALIDID = "VALIDID";
    private static final String SUBMIT = "submit";

    private static final String RESPONSE_CODE = "responseCode";
    private Context mContext;
    private PaymentParams mPaymentParams;
    private EditText mEditUserName;
    private EditText mEditPassword;
    private String mUser;
    private String mPassword;

    public SamsungPointPayment(Context context, PaymentParams params) {
        mContext = context;
        mPaymentParams = params;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void showUI(ViewGroup layoutPlacement, final IPaymentResult callback) {
        // The inflated view is created with no parent and only then added to layoutPlacement. The
        // cast means the Context given to the constructor must be an Activity, or this line throws
        // ClassCastException.
        ViewGroup layout = (ViewGroup) (((Activity)mContext).getLayoutInflater().inflate(R.layout.samsung_points_payment, null));
        mEditUserName = (EditText) layout.findViewById(R.id.editTextUserName);
        mEditPassword = (EditText) layout.findViewById(R.id.editTextPassword);
        Button buttonSubmit = (Button) layout.findViewById(R.id.buttonSubmit);

        layoutPlacement.addView(layout);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is clicked, not when the form is built, so
                // every click sends whatever is typed at that moment and starts a new request.
                mUser = mEditUserName.getText().toString();
                mPassword = mEditPassword.getText().toString();

                sendPaymentRequest(callback);
            }
        });
    }

    /**
     * Wraps the caller's callback in a listener, so network failures call onPaymentError and
     * parsed responses call either onPaymentSucceeded or onPaymentError.
     */
    private void sendPaymentRequest(final IPaymentResult callback) {
        // build the request
        String request = initPayment(mPaymentParams.mItemName, mPaymentParams.mPrice, mUser, mPassword);

        // send it
        Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {
            @Override
            public void onProgressChanged(int progress) {

            }

            @Override
            public void onError(int errNo, long contentLength) {
                callback.onPaymentError("SamsungPoint network error");
            }

            @Override
            public void onDataLoaded(Context context, String response) {
                String result = "";
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // reject DOCTYPE declarations so no external entities get resolved
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    // The response string is turned back into UTF-8 bytes because DocumentBuilder
                    // parses from a stream.
                    ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    Document dom = builder.parse(is);
                    Element root = dom.getDocumentElement();
                    NodeList nodes = root.getChildNodes();
                    // Only the direct children of the root element are searched, and the first
                    // name that matches case-insensitively wins. For example,
                    // <r><ResponseCode>00</ResponseCode></r> gives "00".
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeName().equalsIgnoreCase(RESPONSE_CODE)) {
                            String tempVar =  node.getTextContent();
                            result = tempVar;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure leaves result as "", which falls through to the error
                    // branch below.
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("00")) {
                    callback.onPaymentSucceeded();
                } else {
                    // If the response could not be parsed or had no responseCode child, the error
                    // text ends in an empty code, as in "SamsungPoint err=".
                    callback.onPaymentError("SamsungPoint err=" + result);
                }
            }
        };

        // Arguments: show a progress dialog, do not use a cached file, post, and send the request
        // built above as the body.
        SPNetworkTask paymentTask = new SPNetworkTask(mContext, url, true, mContext.getString(R.string.title_progress), mContext.getString(R.string.payment_request), resultListener, false, true, request);

        paymentTask.execute();
    }

    /**
     * Returns a body such as "BASKET=Book%2C5%2C1%2C5&PARTNERID=...". Uri.Builder percent-encodes
     * each value, and a builder with no scheme or path renders as "?k=v&...", so the leading "?"
     * is removed below.
     */
    private String initPayment(String title, String price, String username, String password) {

        GregorianCalendar currentDate = new GregorianCalendar();
        String encKey = getEncKey(username, password, currentDate);

        Uri.Builder builder = new Uri.Builder();
        // With title "Book" and price "5", the basket value is "Book,5,1,5".
        builder.appendQueryParameter(BASKET, title + "," + price + ",1," + price);
        builder.appendQueryParameter(PARTNERID, PARTNER_ID);
        builder.appendQueryParameter(STOREID, STORE_ID);
        // The invoice number is the current time in milliseconds, so requests made in the same
        // millisecond share one number.
        builder.appendQueryParameter(INVOICENO, "" + currentDate.getTimeInMillis());
        builder.appendQueryParameter(AMOUNT, "1");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhh");
        String mTimestamp = sdf.format(currentDate.getTime());
        builder.appendQueryParameter(TIMESTAMP, mTimestamp);
        builder.appendQueryParameter(USERNAME, username);
        builder.appendQueryParameter(ENCKEY, encKey);
        builder.appendQueryParameter(VALIDID, "---");
        builder.appendQueryParameter(SUBMIT, "SUBMIT");
        // The "?" is escaped because replaceFirst takes a regular expression, and a bare "?" is a
        // quantifier.
        String spec = builder.build().toString().replaceFirst("\\?","");
        return spec;
    }

    /**
     * Encrypts "username|password|PARTNER_ID" with AES. The key is SHARED_KEY with the yyMMdd date
     * appended, so the key changes every day. AES accepts only 16, 24 or 32 key bytes, which means
     * SHARED_KEY must be 10, 18 or 26 characters long; with any other length, init throws and an
     * empty key is returned.
     */
    private String getEncKey(String username, String password, GregorianCalendar currentDate) {
        String unencodedString = username + "|" + password + "|" + PARTNER_ID;

        // getBytes() uses the platform default charset, so non-ASCII credentials are encoded
        // however that charset encodes them.
        byte[] input = unencodedString.getBytes();

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String dateString = sdf.format(currentDate.getTime());
        char[] keyChars = (SHARED_KEY + dateString).toCharArray();
        byte[] keyBytes = new byte[keyChars.length];
        for(int i = 0; i < keyChars.length; i++) {
            // The cast keeps only the low 8 bits of each char, so this matches the text only for
            // characters up to U+00FF.
            keyBytes[i] = (byte) keyChars[i];
        }

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        String encKey = "";

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getOutputSize leaves room for padding. update and doFinal each return the number of
            // bytes they wrote, and the two are added together. For example, 20 input bytes pad to
            // 32 bytes, which Base64-encode to 44 characters.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            // NO_WRAP keeps line breaks out of the value, which becomes a single query parameter.
            encKey = android.util.Base64.encodeToString(cipherText, 0, ctLength, Base64.NO_WRAP);
        } catch (Exception e) {
            // If encryption fails, "" is returned and the request is still built and sent with an
            // empty ENCKEY.
            e.printStackTrace();
        }

        return encKey;
    }

    /**
     * An inner AsyncTask that posts mPostData to mUrl off the UI thread and passes the response to
     * mResultListener on the UI thread.
     */
    public class SPNetworkTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private ProgressDialog mProgressDlg;
        private String mUrl;
        private int mFlags;
        private String mPostData;
        private String mProgressTitle;
        private String mProgressText;

        private Utils.NetworkResultListener mResultListener;

        private boolean mGetCachedFile;
        private boolean mDisplayProgress;
        private boolean mIsPost = false;

        public SPNetworkTask(Context context, String url, boolean displayProgress, String progressTitle, String progressText, Utils.NetworkResultListener listener, boolean getCachedFile) {
            mUrl = url;
            mContext = context;
            mDisplayProgress = displayProgress;
            mProgressTitle = progressTitle;
            mProgressText = progressText;
            mResultListener = listener;
            mGetCachedFile = getCachedFile;
            mFlags = 0;
        }

        public SPNetworkTask(Context context, String url, boolean displayProgress, String progressTitle, String progressText, Utils.NetworkResultListener listener, boolean getCachedFile, boolean isPost, String postData) {
            mUrl = url;
            mContext = context;
            mDisplayProgress = displayProgress;
            mProgressTitle = progressTitle;
            mProgressText = progressText;
            mResultListener = listener;
            mGetCachedFile = getCachedFile;
            mFlags = 0;
            mIsPost = isPost;
            mPostData = postData;
        }

        @Override
        protected void onPreExecute() {
            if (mDisplayProgress)
                showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Runs on the background thread. postDataToURL reports failures by returning "" and
            // does not throw.
            String result = postDataToURL(mContext, mUrl, mPostData);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // mProgressDlg is set only when onPreExecute showed it, which is why dismissal is
            // guarded by the same flag.
            if (mDisplayProgress)
                dismissProgressDialog();

            if (mResultListener != null) {
                if (result != null) {
                    mResultListener.onDataLoaded(mContext, result);
                } else {
                    // Reached only when result is null. The listener receives error number 1 and a
                    // content length of 0.
                    mResultListener.onError(1, 0);
                }
            }
        }

        private void showProgressDialog() {
            if (mProgressDlg != null)
                mProgressDlg.show();
            else
                mProgressDlg = ProgressDialog.show(mContext, mProgressTitle, mProgressText, true, true);
        }

        private void dismissProgressDialog() {
            mProgressDlg.cancel();
        }

        /**
         * Writes the whole body before reading, because getOutputStream already opens the
         * connection, and the later connect() call then has no effect. The response is read in
         * 1024-byte chunks and decoded with the default charset. On an IOException, or if the URL
         * cannot be parsed, the error is logged and "" is returned, since result is assigned only
         * after a complete read.
         */
        public String postDataToURL(Context context, String location, String postData) {
            Log.v("Allatra", "Data URL: " + location);
            String result = "";

            try {
                URL url = new URL(location);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                // This content type matches the name=value&... body that initPayment produces.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
                request.write(postData);
                request.flush();
                request.close();

                connection.connect();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream is = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength;

                // read returns -1 at end of stream, which ends the loop.
                while ((bufferLength = is.read(buffer)) > 0) {
                    out.write(buffer, 0, bufferLength);
                }
                result = new String(out.toByteArray());
                out.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("Allatra", e.toString());
                e.printStackTrace();
            }

            Log.v("Allatra", "Response: " + result);
            return result;
        }
    }
}
