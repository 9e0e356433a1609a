package unnamed;

import com.qualcomm.qjae.gps.Gps;
import com.qualcomm.qjae.gps.GpsErrorEvent;
import com.qualcomm.qjae.gps.GpsEvent;
import com.qualcomm.qjae.gps.GpsEventListener;
import com.qualcomm.qjae.gps.GpsPositionEvent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Represents a page load attempt
 */
public class ServiceRequest extends DelimitedReader implements Runnable, GpsEventListener {

    public String version = "1.0";
    public String errorText = "";
    // device id sent as the did parameter
    public String deviceId;
    public String imf;
    public String ims;
    public int errorCount = 0;

    // use this string to identify the device
    public String deviceKey;
    public ProgressCanvas listener = null;

    public boolean locationRequest = false;
    public int qosLevel = 2;
    public String extraQuery = "";

    public String sessionId = "";

    public String extraParams;
    // 1 while a request is in progress, 0 otherwise
    public int state = 0;
    public int retryCount = 0;
    public String nextAction = "next";
    // if non-null, the request data is sent as the POST request content
    public String postBody = "";

    public boolean cancelled = false;
    private boolean hasParams = false;
    private StringBuffer encodeBuffer = new StringBuffer();
    private String formData = null;
    public String baseUrl;
    private StringBuffer userAgent = new StringBuffer();
    public byte[] resetPrefsBytes;
    // a result already parsed from the buffer; while it is set, the buffer is not parsed again
    public String result;

    // user agent string is manufacturer + model + OnDemand2.0 + profiles + configuration
    public ServiceRequest(String baseUrl) {
        this.baseUrl = baseUrl;
        // A missing property is appended as the text "null".
        userAgent.append(System.getProperty("sprint.device.manufacturer")).append(" ");
        userAgent.append(System.getProperty("sprint.device.model")).append("/");
        userAgent.append("OnDemand2.0").append("/");
        userAgent.append(System.getProperty("microedition.profiles")).append(" ");
        userAgent.append(System.getProperty("microedition.configuration"));

        // deviceId stays null unless both properties exist, and appendParam then leaves out the
        // did parameter.
        if (System.getProperty("sprint.device.manufacturer") != null
                && System.getProperty("sprint.device.model") != null) {
            deviceId = deviceKey = "midp2_sprint_"
                    + System.getProperty("sprint.device.manufacturer")
                    + System.getProperty("sprint.device.model");
        }
        try {
            // If the encoding is unsupported, resetPrefsBytes stays null.
            resetPrefsBytes = "resetPrefs".getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Sends the given request data.
     */
    public String fetch(String formData) {

        this.formData = formData;

        reset();

        cancelled = false;
        // state stays 1 until finish() runs, and the worker's finally block relies on it.
        state = 1;
        // The thread is started only when errorMessage is empty after reset(). An empty return
        // means the fetch is under way, and any other text is returned without fetching. The text
        // is taken before the thread starts, whose own errors reach the listener instead.
        String startError = errorMessage;
        if (startError.length() == 0) {
            // fetch asynchronously and have callback when done
            new Thread(this).start();
            System.gc();
        }
        return startError;
    }

    /**
     * Builds a URL with parameters and then calls it
     */
    public String buildAndFetch() {

        // create the request
        StringBuffer builder = new StringBuffer(256);

        // Parameters with a null or empty value are left out entirely.
        appendParam(builder, "token=", WeatherMidlet.instance.serverToken);
        appendParam(builder, "x-pcs-subid=", WeatherMidlet.instance.subscriberId);

        if (extraParams != null) {
            // extraParams goes in as given, without encoding, and is always followed by '&'.
            builder.append(extraParams).append("&");
        }

        // include the device key
        appendParam(builder, "did=", deviceId);
        if (imf != null) {
            appendParam(builder, "imf=", imf);
        }
        if (ims != null) {
            appendParam(builder, "ims=", ims);
        }
        appendParam(builder, "v=", version);
        // run the request
        return fetch(builder.toString());
    }

    /**
     * Appends a key/value parameter to the form data. URL encodes the value and
     * inserts delimiters.
     */
    public void appendParam(StringBuffer builder, String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (value.length() > 0) {
            // hasParams belongs to the object, not to builder. Once any value has been appended,
            // every later value through this object starts with '&', whichever builder it goes to.
            if (hasParams) {
                builder.append("&");
            }
            hasParams = true;
            builder.append(key);
            builder.append(urlEncode(value));
        }
    }

    /**
     * Quick and dirty URL encoding
     */
    public String urlEncode(String s) {
        encodeBuffer.delete(0, encodeBuffer.length()); // StringBuffer.clear

        int len = s.length();
        // Space, colon, caret, percent, '&', '=' and '+' are rewritten, so a value cannot split or
        // alter the form fields; every other character passes through unchanged. Example: "a b:c%"
        // becomes "a+b%3Ac%25".
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                encodeBuffer.append('+');
            } else if (c == ':') {
                encodeBuffer.append("%3A");
            } else if (c == '^') {
                encodeBuffer.append("%5E");
            } else if (c == '%') {
                encodeBuffer.append("%25");
            } else if (c == '&') {
                encodeBuffer.append("%26");
            } else if (c == '=') {
                encodeBuffer.append("%3D");
            } else if (c == '+') {
                encodeBuffer.append("%2B");
            } else {
                encodeBuffer.append(c);
            }
        }
        return encodeBuffer.toString();
    }

    /**
     * There are three possible occurrences: API returns 0: "Result=Success"
     * (valid) API returns 1: error message (invalid) API returns 2: nothing
     * (invalid)
     */
    public boolean isValidResponse() {

        // if we have a result, then this must be valid
        if (result != null) {
            return true;
        }

        // if we hit an error, we can't yet parse data; this is invalid
        if (hasError) {
            return false;
        }

        // if we have no data, this is definitely invalid
        if (buffer.length == 0) {
            errorMessage = "No data";
            return false;
        }

        // look for a resetPrefs notice from the server
        if (indexOfBytes(0, 100, resetPrefsBytes) >= 0) {
            errorMessage = "Error: ResetPrefs";
            WeatherMidlet.instance.deleteStores(false);
            return false;
        }

        // get length of result string to index
        int length = indexOfDelimiter(position);
        if (length == -1) {
            length = buffer.length - position;
        } else if (position != 0) {
            length -= position;
        }

        String firstLine = new String(buffer, position, length);

        // Any mention of "error", in any case, makes the response invalid, and the line becomes
        // errorMessage.
        if (firstLine.toLowerCase().indexOf("error") != -1) {
            if (firstLine.toLowerCase().indexOf("error: no results") != -1) {
                // Drops the first seven characters, so a line starting "Error: No results" is
                // shown as "No results".
                firstLine = firstLine.substring(7);
            }
            errorMessage = firstLine;
            return false;
        }
        return true;
    }

    /**
     * Parses the current buffer as a Sprint response. There are three possible
     * occurrences: API returns 0: "Result=Success" API returns 1: "Result=Error
     * Text= [error message]" API returns 2: nothing
     */
    public boolean parseResult() {

        // if we already have a result, then there is no parsing to be had
        if (result != null) {
            return true;
        }

        // if we hit an error, we can't yet parse data
        if (hasError) {
            errorMessage = "7000: Internal Server error. Please try again.";
            return false;
        }

        // if we have no data for reasons unknown, alert
        if (buffer.length == 0) {
            errorMessage = "No data";
            return false;
        }

        // look for the beginning of the result
        try {
            skipToStart();
        } catch (EOFException e) {
            errorMessage = "7000: Internal Server error. Please try again.";
            return false;
        }

        String[] firstItem = readPair();

        // Names and values are compared exactly, so only lowercase "result", "success", "error"
        // and "message" are recognised. Anything else ends in the generic 7000 message.
        if (firstItem != null && firstItem[0].equals("result")) {
            if (firstItem[1].equals("success")) {
                return true;
            } else if (firstItem[1].equals("error")) {
                // on error, the next pair must be the error message
                String[] message = readPair();

                if (message != null && message[0].equals("message")) {
                    errorMessage = message[1];
                    // The reset marker becomes the same "Error: ResetPrefs" message that
                    // isValidResponse uses.
                    if (errorMessage.equalsIgnoreCase("%%RESET_PREFS%%")) {
                        errorMessage = "Error: ResetPrefs";
                        WeatherMidlet.instance.deleteStores(false);
                    }
                    return false;
                }
            }
        }

        // if something other than success/failure, this MUST be an exception
        errorMessage = "7000: Internal Server error. Please try again.";

        return false;
    }

    /**
     * Fires the callback to inform the listener that the request has completed.
     */
    public void finish(int code, ProgressCanvas oldListener) {
        // check this cancellation is for us (if the listener differs, we're not the same set request!)
        if (oldListener != listener) {
            return;
        }
        // Codes are 0 for success, -1 for failure and -2 for cancelled before connecting. Either
        // cancellation path clears the flag so the next request starts uncancelled.
        if (code == -2 || cancelled) {
            cancelled = false;
        }
        if (listener != null) {
            listener.handleResult(code);
        }
        state = 0;
    }

    public void notifyProgress() {
        if (listener != null) {
            listener.advanceStage();
        }
    }

    // ******* Asynchronous Request ******* //
    /**
     * Handles request fetching on a separate thread, so a request doesn't
     * lock up the UI.
     */
    public void run() {
        // Captured before any work, so finish() can detect a listener swapped in by a newer
        // request.
        ProgressCanvas oldListener = listener;
        if (formData == null) {
            finish(-1, oldListener);
            return;
        }

        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        if (cancelled) {
            finish(-2, oldListener);
            return;
        }

        // check the device location setting
        if (locationRequest && com.sprintpcs.util.System.getSystemState("sprint.device.setting.location").equals("OFF")) {
            errorMessage = "Device location setting is turned off. Unable to determine location.";
            locationRequest = false;

            finish(-1, oldListener);
            return;
        }

        // Location requests stop here, and the HTTP fetch happens later from handleEvent once a
        // fix arrives. Returning still runs the finally block, which clears listener.
        if (locationRequest) {
            listener.beginLocating();
            locationRequest = false;
            try {
                Gps.startSession(this);
            } catch (RuntimeException e) {
                // Without a session no position can come, so the failure is reported at once.
                errorMessage = "Unable to process request at this time. Please try again later.";
                finish(-1, oldListener);
                return;
            }

            // Custom server settings are applied only when neither value is -1. gpsServerPort is
            // narrowed to short.
            if (WeatherMidlet.instance.gpsServerAddress != -1 && WeatherMidlet.instance.gpsServerPort != -1) {
                Gps.setTransportProtocol(0);
                Gps.setServerType(1);
                Gps.setCustomServerConfig(WeatherMidlet.instance.gpsServerAddress, (short) WeatherMidlet.instance.gpsServerPort);
            }

            // qosLevel 0 and 1 share settings, and any value other than 0, 1 or 2 leaves QoS
            // untouched.
            switch (qosLevel) {
                case 0:
                case 1:
                    Gps.setQoS(0);
                    Gps.setOptimizationType(2);
                    break;

                case 2:
                    Gps.setQoS(16);
                    Gps.setOptimizationType(2);
                    break;

            }
            Gps.requestPosition(1);
            return;
        }
        locationRequest = false;

        try {
            // The parameters are not added to baseUrl; they travel in the request body as form
            // data.
            connection = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE, true);
            connection.setRequestProperty("Connection", "close"); // don't use keep-alive

            connection.setRequestProperty("User-Agent", userAgent.toString());
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Expires", "0");
            connection.setRequestProperty("Pragma", "no-cache");

            // postBody starts as "", so a POST is sent unless postBody is set to null. The body
            // written is formData, the built parameter string, not postBody.
            if (postBody != null) {
                connection.setRequestMethod("POST");
                output = connection.openOutputStream();
                output.write(formData.getBytes());
            }

            // A cancelled request returns without a result callback. The finally block reports -1
            // only if errorMessage is already set.
            if (cancelled) {
                return;
            }

            notifyProgress();

            int code = connection.getResponseCode();

            if (code != HttpConnection.HTTP_OK) {

                // A 302 either offers an upgrade when x-handmark-upgrade is present, or hands
                // Location to the system and exits. A 302 without Location is treated like any
                // other non-200 status.
                if (code == HttpConnection.HTTP_MOVED_TEMP) {

                    String location = connection.getHeaderField("Location");
                    String handmarkUpgrade = connection.getHeaderField("x-handmark-upgrade");

                    if (location != null) {
                        if (handmarkUpgrade != null) {
                            WeatherMidlet.instance.showExitPrompt("On Demand",
                                    "Upgrade to On Demand is required. To upgrade now, please select 'Continue'. To exit and upgrade later, select 'Cancel'.",
                                    location);
                            return;
                        } else {
                            com.sprintpcs.util.System.setExitURI(location);
                            WeatherMidlet.exitApp();
                            return;
                        }
                    }
                }

                String mimeType = connection.getHeaderField("content-type");
                if (mimeType == null) {
                    mimeType = "null content-type";
                }

                // A text/plain body is read and parsed even on a non-200 status, so the server's
                // own error text reaches the parsers.
                if (mimeType.indexOf("text/plain") < 0) {

                    // Every return in this switch leaves errorMessage non-empty and state at 1, so
                    // the finally block reports the failure with -1. This includes codes below 400
                    // and codes of 600 and above.
                    errorMessage = "HTTP Error " + code + ": ";

                    switch (code) { // requested page invalid/has problems
                        case 400:
                            errorMessage += "Invalid request. Please try again. If the problem persists, it is likely that the service you are seeking is incompatible with your browser.";
                            return;
                        case 401:
                            errorMessage += "Improper authentication. Please try again. If the problem persists, it is likely that you provided incorrect credentials.";
                            return;

                        case 403:
                            errorMessage += "Access forbidden. The web page or document you requested is restricted.";
                            return;

                        case 404:
                        case 410:
                            errorMessage += "Document not found. The web page or document you were looking for was not found at the supplied address. Check the URL (address) and try again.";
                            return;

                        case 408:
                            errorMessage += "Server timed out. The web page or document you requested was not returned in a timely manner. Please try again. If this problem persists, it is likely that the service is incompatible with your browser.";
                            return;

                        case 503:
                            errorMessage += "Service unavailable. The web service that you requested is unavailable."
                                    + "Please try again at a later time. If this problem persists, please contact Sprint.";
                            return;
                        case 504:
                            errorMessage += "Gateway timeout. The system did not respond in time. Please try again. If this problem persists, check the URL.";
                            return;

                        default: // any >400 error
                            if (code < 400) {
                                return; // not an erroneous request
                            }
                            if (code < 500) // 400 = error on client
                            {
                                errorMessage += "The request from your browser cannot be satisfied by the server.";
                                return;
                            }
                            if (code < 600) // 500 = error on server
                            {
                                errorMessage += "There is a problem with the page you are trying to reach and it cannot be displayed.";
                            }
                            return;
                    }
                }
            }

            input = connection.openInputStream();

            if (cancelled) {
                return;
            }

            notifyProgress();

            // Content-Length, when known, sets a buffer of exactly that size, filled in a loop
            // because read may return fewer bytes. Without it, the stream is read to the end byte
            // by byte.
            int bufLength = (int) connection.getLength();
            int readAmount;

            int bytesRead;

            if (bufLength > 0) {
                bytesRead = 0;
                buffer = new byte[bufLength];
                readAmount = input.read(buffer, bytesRead, bufLength);
                // pull data from stream
                bytesRead += readAmount;
                while (readAmount > 0 && bytesRead < bufLength) {
                    if (cancelled) {
                        return;
                    }

                    readAmount = input.read(buffer, bytesRead, buffer.length - bytesRead);

                    bytesRead += readAmount;
                }
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                while ((readAmount = input.read()) != -1) { // length unknown: read byte by byte
                    out.write(readAmount);
                }

                buffer = out.toByteArray();
            }

            // done reading, free what memory we can
            Runtime.getRuntime().gc();

            // Parsing starts from the beginning of the new buffer.
            position = 0;

            if (buffer == null || buffer.length == 0) {
                // no data received
                hasError = true;
                finished = true;
                errorMessage = "Error: No Data";
                finish(-1, oldListener);
                return;
            }

            if (cancelled) {
                return;
            }

            finish(0, oldListener);
        } catch (IOException e) {
            hasError = true;
            finished = true;
            errorMessage = "Alert: You received this message because you're either out of coverage or you don't have the correct data plan.  This application requires a Data Service Plan or a Data Access Plan.  Check with Customer Support to ensure you have the right plan.";
            finish(-1, oldListener);
        } catch (Exception e) {

            String message = e.getMessage();
            // The text "null" is treated like a missing message.
            if (message == null || message.length() == 0 || message.equals("null")) {
                message = "Unable to connect to network. Please verify you have coverage and try again.";
            }

            // A denied HTTP permission overrides whatever message the exception gave.
            if (WeatherMidlet.instance.checkPermission("javax.microedition.io.Connector.http") == -1) {
                message = "Network permissions have been disabled. Please try again.";
            }

            hasError = true;
            finished = true;
            errorMessage = "Error: " + message;
            finish(-1, oldListener);
            return;
        } catch (OutOfMemoryError e) {
            // Drops the large references before reporting, so memory can be reclaimed first.
            buffer = null;
            result = null;
            System.gc();
            errorMessage = "Out of memory. Please reduce the number of items selected and try again.";
            finish(-1, oldListener);
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
                output = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }
                connection = null;
            }

            // This reports early returns that set errorMessage but did not call finish(). finish()
            // sets state back to 0, so nothing is reported twice.
            if (!errorMessage.equals("") && state == 1) {
                finish(-1, oldListener);
            }
            listener = null;
        }
    }

    public void handleEvent(GpsEvent gpsEvent) {
        // Events after cancellation are ignored, and the session is stopped.
        if (cancelled) {
            Gps.stopSession();
            return;
        }

        if (gpsEvent instanceof GpsPositionEvent) {
            GpsPositionEvent event = (GpsPositionEvent) gpsEvent;
            int latitude = event.getLatitude();
            int longitude = event.getLongitude();

            // The fix is inserted into formData, then fetch() runs the same request again.
            // locationRequest is already false, so that run goes straight to HTTP.
            insertLocation(String.valueOf(latitude), String.valueOf(longitude));
            Gps.stopSession();
            fetch(this.formData);
        } else if (gpsEvent instanceof GpsErrorEvent) {
            String message = ((GpsErrorEvent) gpsEvent).getMessage();

            if (message != null && !message.equals("Unspecified error")) {
                if (message.equals("Timeout")) {
                    errorMessage = "Request has timed out. Please try again.";
                } else if (message.equals("Feature unsupported")) {
                    errorMessage = "This feature is not supported at this time.";
                } else {
                    errorMessage = "Unable to process request at this time. Please try again later.";
                }
            } else {
                errorMessage = "An error has occurred. Please try again.";
            }
            Gps.stopSession();
            // The current listener is passed, so the listener check in finish() always passes
            // here.
            finish(-1, listener);
        } else {
            errorMessage = "An error has occurred. Please try again.";
            Gps.stopSession();
            finish(-1, listener);
        }
    }

    private void insertLocation(String latitude, String longitude) {
        int index = 0;
        // Inserts "latitude,longitude" right after every "lbs=" in formData, and the search resumes
        // one past each match. Example: "a&lbs=&b=1" with 40 and -75 becomes "a&lbs=40,-75&b=1". Any
        // text already after "lbs=" is kept after the coordinates.
        StringBuffer modifiedURL = new StringBuffer(formData);
        while (index >= 0) {
            index = modifiedURL.toString().indexOf("lbs=", index);
            if (index >= 0) {
                modifiedURL.insert(index + "lbs=".length(), latitude + "," + longitude);
                index++;
            }
        }
        formData = modifiedURL.toString();
    }
}
