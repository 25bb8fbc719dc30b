/*
 * Runs one framed HTTP POST exchange and leaves the outcome in public fields. run dispatches on
 * mode to a fetch method. Each fetch method calls sendRequest, which frames the request bytes,
 * posts them to the static url and returns the reply payload as an in-memory stream. The fetch
 * method then reads a leading code byte and either copies the rest into response or passes the
 * code to applyStatus. url and zedId are shared statics that must be set before run;
 * loadAppProperties fills zedId and pgUrl, and buildUrl composes an address from pgUrl.
 */
package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.hyperblocks.GameMIDlet;

public final class RequestTask implements Runnable {

    public static final byte KEY_REQUEST_DOWNLOAD_SEGMENT = 0x01;
    public static final byte KEY_REQUEST_UPLOAD_SCORE     = 0x03;
    public static final byte KEY_REQUEST_APP_INFO         = 0x07;

    public static final byte KEY_RESPONSE_NO_PHONEWIKI   = 0x01;
    public static final byte KEY_RESPONSE_NO_CONNECTION  = 0x02;
    public static final byte KEY_RESPONSE_INVALID_REQ    = 0x04;
    public static final byte KEY_RESPONSE_NO_MOBIWIKI_YET    = 0x05;
    public static final byte KEY_RESPONSE_INTERNAL_ERROR = 0x06;

    public static final byte MSG_NEW_VERSION             = 0x03;

    public static final int STATUS_INFO_LOADED         = 0x00;
    public static final int STATUS_RELOAD              = 0x01;
    public static final int STATUS_INVALID_INFO        = 0x02;
    public static final int STATUS_NEW_VERSION         = 0x03;
    public static final int STATUS_ZPAGE_LOADED        = 0x04;
    public static final int STATUS_RANKINGS_LOADED     = 0x05;
    public static final int STATUS_CONNECTION_ERROR    = 0x06;
    public static final int STATUS_RETRY               = 0x07;

    private static final int MODE_GET_DATA_AT_START      = 0;
    private static final int MODE_GET_INFO_AT_START      = 1;
    private static final int MODE_GET_ZPAGE              = 2;
    private static final int MODE_GET_RANKINGS           = 3;

    /**
     * sendRequest calls loadMessageId to refresh this from storage just before writing it in a
     * MODE_GET_DATA_AT_START header. fetchPayload replaces it from a successful reply and saves
     * it.
     */
    private byte messageId = 0;

    public int mode = MODE_GET_DATA_AT_START;
    /**
     * Starts as STATUS_CONNECTION_ERROR, so a task with an unknown mode reads as a connection
     * failure.
     */
    public int status = STATUS_CONNECTION_ERROR;

    /**
     * Result bytes for the caller. When a fetch method throws, this is a single marker byte: -1
     * from fetchInfo, -2 from fetchAsset, -3 from fetchMessage and -4 from fetchPayload.
     */
    public ByteArrayInputStream response;
    public ByteArrayOutputStream request;

    public static String url;
    public static String zedId;

    /**
     * After sendRequest, this holds the number of payload bytes actually read, or -1 when no
     * length was found. Fetch methods size their copy buffers from it, minus the bytes they have
     * already consumed.
     */
    public long contentLength;

    /**
     * Debug traces shared by all instances: numeric byte values and an upper-cased text view. Both
     * are cleared at the start of each sendRequest.
     */
    public static StringBuffer responseLog = new StringBuffer();
    public static StringBuffer textLog     = new StringBuffer();

    public HttpConnection connection = null;

    public static String pgUrl;
    public static boolean rankingsEnabled = false;
    public static boolean webLinkEnabled = false;

    /**
     * request must be non-null. sendRequest calls toByteArray on it before entering its try block,
     * so a null would throw out of run.
     */
    public RequestTask(int mode, ByteArrayOutputStream request) {
        this.mode = mode;
        this.request = request;
    }

    public void run() {
        // Any other mode matches no case and leaves status and response unchanged.
        switch(mode) {
            case MODE_GET_DATA_AT_START :
                fetchPayload();
                break;
            case MODE_GET_INFO_AT_START :
                fetchInfo();
                break;
            case MODE_GET_ZPAGE :
                fetchAsset();
                break;
            case MODE_GET_RANKINGS :
                fetchMessage();
                break;
        }
    }

    private void fetchInfo() {
        try {
            // With KEY_REQUEST_APP_INFO in this mode, sendRequest adds the byte 34 and then the
            // byte 2 to the header.
            DataInputStream in = sendRequest(KEY_REQUEST_APP_INFO, MODE_GET_INFO_AT_START, request);
            // An empty payload makes read return -1, which no applyStatus case matches, so status
            // keeps its prior value.
            int responseCode = in.read();
            if(responseCode == 0) {
                // The code byte is already consumed, so one byte fewer than the payload is copied:
                // a 10-byte payload yields 9 response bytes.
                byte responseStream[] = new byte[(int)contentLength-1];
                for(int i=0; i<responseStream.length;i++) {
                    responseStream[i] = in.readByte();
                }
                response = new ByteArrayInputStream(responseStream);
                status = STATUS_INFO_LOADED;
            }
            else
                applyStatus(in, responseCode);

            in.close();
        }
        catch(Exception e) {
            // Reached when the copy fails, for example with a negative buffer size while
            // contentLength is still -1. Failures inside sendRequest arrive instead as an error
            // code byte.
            status = STATUS_CONNECTION_ERROR;
            byte responseStream[] = new byte[1];
            responseStream[0] = -1;
            response = new ByteArrayInputStream(responseStream);
        }
    }

    private void fetchAsset() {
        try {
            DataInputStream in = sendRequest(KEY_REQUEST_DOWNLOAD_SEGMENT, MODE_GET_ZPAGE, request);
            int responseCode = in.read();
            // A zero code only sets status; the rest of the payload is not copied, and response
            // keeps whatever it held before.
            if(responseCode == 0)
                status = STATUS_INFO_LOADED;
            else
                applyStatus(in, responseCode);

            in.close();
        }
        catch(Exception e) {
            status = STATUS_CONNECTION_ERROR;
            byte responseStream[] = new byte[1];
            responseStream[0] = -2;
            response = new ByteArrayInputStream(responseStream);
        }
    }

    private void fetchMessage() {
        try{
            DataInputStream in = sendRequest(KEY_REQUEST_UPLOAD_SCORE, MODE_GET_RANKINGS, request);
            int responseCode = in.read();
            if(responseCode == 0) {
                // status is set before the copy, so if the copy fails the catch below overwrites
                // it.
                status =  STATUS_INFO_LOADED;
                byte responseStream[] = new byte[(int)contentLength-1];
                for(int i=0; i<responseStream.length;i++) {
                    responseStream[i] = in.readByte();
                }
                response = new ByteArrayInputStream(responseStream);
            }
            else
                applyStatus(in, responseCode);

            in.close();
        }
        catch(Exception e) {
            status = STATUS_CONNECTION_ERROR;
            byte responseStream[] = new byte[1];
            responseStream[0] = -3;
            response = new ByteArrayInputStream(responseStream);
        }
    }

    private void fetchPayload() {
        try{
            DataInputStream in = sendRequest(KEY_REQUEST_APP_INFO, MODE_GET_DATA_AT_START, request);
            int responseCode = in.read();
            if(responseCode == 0) {
                // The byte after the code is the new message id, so the copy subtracts two bytes:
                // a 10-byte payload leaves 8.
                messageId = in.readByte();
                byte responseStream[] = new byte[(int)contentLength-2];
                for(int i=0; i<responseStream.length;i++) {
                    responseStream[i] = in.readByte();
                }
                response = new ByteArrayInputStream(responseStream);
                status = STATUS_INFO_LOADED;
                // The id is saved only after the response is built, so a failed copy leaves the
                // stored id unchanged.
                saveMessageId();
            }
            else
                applyStatus(in, responseCode);

            in.close();
        }
        catch(Exception e) {
            status = STATUS_CONNECTION_ERROR;
            byte responseStream[] = new byte[1];
            responseStream[0] = -4;
            response = new ByteArrayInputStream(responseStream);
        }
    }

    /**
     * Whenever it returns normally, it gives a stream to read from. On HTTP 200 that stream holds
     * the payload. On any other HTTP status it holds the two bytes [KEY_RESPONSE_INTERNAL_ERROR,
     * -8], and after an exception [KEY_RESPONSE_INTERNAL_ERROR, -5]. applyStatus turns either
     * error pair into STATUS_CONNECTION_ERROR with a one-byte response holding the marker. The
     * mode parameter shadows the field.
     */
    private DataInputStream sendRequest(byte requestOption, int mode, ByteArrayOutputStream request) {

        responseLog.delete(0, responseLog.length() );
        textLog.delete(0, textLog.length() );
        textLog.append("TXT: ");

        OutputStream                  os  = null;
        DataInputStream               re  = null;
        DataOutputStream              ds  = null;
        ByteArrayOutputStream         baos= null;
        ByteArrayInputStream nestedBais = null;
        DataInputStream              dis  = null;
        InputStream                    is = null;
        ByteArrayOutputStream        auxbo= null;
        byte[] requestBytes = request.toByteArray();

        try{
            System.out.println("URL : " + url);
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // Starts at 44, plus one byte for each optional header byte written below: the byte
            // 34, then 1 and the message id in data mode, or 2 in info mode. Example: data mode
            // with 10 request bytes gives 44+3+10 = 57.
            int requestLength = 44;
            if(requestOption == KEY_REQUEST_APP_INFO) {
                requestLength++;
                if(mode==MODE_GET_DATA_AT_START) {
                    requestLength += 2;
                }
                else if(mode==MODE_GET_INFO_AT_START)
                    requestLength++;
            }
            int bodyLength = requestLength + requestBytes.length;
            connection.setRequestProperty("Content-length",String.valueOf(bodyLength));
            baos= new ByteArrayOutputStream();
            ds = new DataOutputStream(baos);
            ds.writeByte(5);
            ds.writeByte(5);
            ds.writeByte(5);
            // The written length is bodyLength minus 7, the size of the three marker bytes plus
            // this four-byte int, so the 57-byte example writes 50.
            ds.writeInt(bodyLength-7);
            ds.writeByte(requestOption);
            ds.writeByte(0);
            ds.write(zedId.getBytes());
            if(requestOption == KEY_REQUEST_APP_INFO) {
                ds.writeByte(34);
                if(mode==MODE_GET_DATA_AT_START) {
                    // Reloads the stored id, so the value sent is the one fetchPayload last saved,
                    // or 0 when none is stored.
                    loadMessageId();
                    ds.writeByte(1);
                    ds.writeByte(messageId);
                }
                else if(mode==MODE_GET_INFO_AT_START)
                    ds.writeByte(2);
            }
            ds.write(requestBytes);
            os = connection.openDataOutputStream();
            // The whole frame is buffered first and written in one call; the request stream is
            // closed once it has been sent.
            byte[] tempArray = baos.toByteArray();
            os.write(tempArray, 0, tempArray.length);
            ds.close();
            baos.close();
            request.close();
            os.flush();
            os.close();
            int rc = connection.getResponseCode();
            if( rc == HttpConnection.HTTP_OK){
                contentLength = -1;
                is = connection.openInputStream();
                dis = new DataInputStream(is);
                // skip ahead to three consecutive 0x05 bytes, which are followed by the payload length
                int count = 0;
                // Any byte other than 0x05 resets the run, so 5,5,7,5,5,5 matches only at the
                // final three. Reaching end of stream first leaves contentLength at -1. The length
                // is read through dis, which wraps is, so both share one read position.
                while(count != 0x03){
                    int ch = is.read();
                    if(ch == -1) break;
                    responseLog.append( ch ).append(" ");
                    textLog.append( Character.toUpperCase((char)ch) );
                    if (ch == 0x05){
                        if(++count==0x03)
                            contentLength = dis.readInt();
                        continue;
                    }
                    count = 0;
                }
                responseLog.append("-LEN " ).append(contentLength).append(" ");
                if(contentLength != -1){
                    // A negative length throws into the catch below, which returns the -5 marker.
                    if(contentLength < 0)
                        throw new IOException("Invalid payload length");
                    ByteArrayOutputStream payload = new ByteArrayOutputStream();
                    // Copies up to contentLength bytes and stops early at end of stream.
                    // contentLength is then reset to the count actually read: a claimed 20 with
                    // only 12 available becomes 12. This keeps the fetch methods' copy sizes
                    // within the buffer.
                    for(long i=0;i<contentLength;i++){
                        int b = is.read();
                        if(b == -1) break;
                        payload.write(b);
                        responseLog.append((byte)b).append(" ");
                        textLog.append( Character.toUpperCase((char)(byte)b) );
                    }
                    tempArray = payload.toByteArray();
                    contentLength = tempArray.length;
                    nestedBais = new ByteArrayInputStream(tempArray);
                    dis.close();
                    is.close();
                    connection.close();
                    re = new DataInputStream(nestedBais);
                    return re;
                }else{
                    // Copies any bytes still unread into the returned stream; contentLength stays
                    // -1.
                    responseLog.append("PWHEADER NOT FOUND");
                    auxbo = new ByteArrayOutputStream();
                    int inbyte;
                    while ((inbyte = is.read()) != -1){
                        auxbo.write(inbyte);
                        responseLog.append(inbyte).append(" ");
                        textLog.append( Character.toUpperCase((char)inbyte) );
                    }
                    dis.close();
                    is.close();
                    connection.close();
                    nestedBais = new ByteArrayInputStream(auxbo.toByteArray());
                    re = new DataInputStream(nestedBais);
                    return re;
                }
            }
            else{
                // The HTTP code itself goes only to responseLog.
                status = STATUS_CONNECTION_ERROR;
                byte responseStream[] = new byte[2];
                responseStream[0] = KEY_RESPONSE_INTERNAL_ERROR;
                responseStream[1] = -8;
                responseLog.append(rc+"");
                connection.close();
                response = new ByteArrayInputStream(responseStream);
                re = new DataInputStream(response);
                return re;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            status = STATUS_CONNECTION_ERROR;
            byte responseStream[] = new byte[2];
            responseStream[0] = KEY_RESPONSE_INTERNAL_ERROR;
            // Marker -5 means the exchange itself threw; the connection is closed here too.
            responseStream[1] = -5;
            response = new ByteArrayInputStream(responseStream);
            try {
                if (ds != null)
                    ds.close();
                if (connection != null)
                    connection.close();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Only the exception path reaches here, returning a stream over the two-byte error built
        // in the catch.
        re = new DataInputStream(response);
        return re;
    }

    /**
     * Turns a nonzero code into a status. Codes 3 and 4 also copy the rest of the payload
     * (contentLength minus the code byte) into response, and code 6 takes the next byte as a
     * one-byte response. Codes not listed, including -1 from an empty payload, change nothing.
     */
    private void applyStatus(DataInputStream in, int responseCode) throws Exception {
        switch(responseCode) {
            case KEY_RESPONSE_NO_PHONEWIKI:
                status = STATUS_RELOAD;
                break;
            case KEY_RESPONSE_NO_CONNECTION:
                status = STATUS_INVALID_INFO;
                break;
            case MSG_NEW_VERSION: {
                status = STATUS_NEW_VERSION;
                byte responseStream[] = new byte[(int)contentLength-1];
                for(int i=0; i<responseStream.length;i++) {
                    responseStream[i] = in.readByte();
                }
                response = new ByteArrayInputStream(responseStream);
                break;
            }
            case KEY_RESPONSE_INVALID_REQ: {
                status = STATUS_ZPAGE_LOADED;
                byte responseStream[] = new byte[(int)contentLength-1];
                for(int i=0; i<responseStream.length;i++) {
                    responseStream[i] = in.readByte();
                }
                response = new ByteArrayInputStream(responseStream);
                break;
            }
            case KEY_RESPONSE_NO_MOBIWIKI_YET:
                status = STATUS_RANKINGS_LOADED;
                break;
            case KEY_RESPONSE_INTERNAL_ERROR:
                status = STATUS_CONNECTION_ERROR;
                byte responseStream2[] = new byte[1];
                // For sendRequest's own errors this byte is the -5 or -8 marker.
                responseStream2[0] = in.readByte();
                response = new ByteArrayInputStream(responseStream2);
                break;
            case 7:
                status = STATUS_RETRY;
                break;
        }
    }

    /**
     * Reads a string prefixed by one signed length byte and decodes it with the platform default
     * charset. A length byte above 127 reads as negative, so the array allocation throws and null
     * is returned; a truncated stream also returns null. The given stream is closed.
     */
    public static String readString(ByteArrayInputStream stream) {
        DataInputStream dataInput;
        String str = null;
        try {
            dataInput = new DataInputStream(stream);
            short len = dataInput.readByte();
            byte[] name = new byte[len];
            for (int i = 0; i < len; i++)
                name[i] = dataInput.readByte();
            str = new String(name);
            dataInput.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Stores messageId as a single byte under idMensaje; failures are only printed.
     */
    private void saveMessageId() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.write(messageId);
            GameMIDlet.writeRecord("idMensaje", stream);
            dataStream.close();
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record (a null stream) gives 0. A read failure gives 0 and also rewrites the
     * record with 0.
     */
    private void loadMessageId() {
        try {
            DataInputStream in = GameMIDlet.openRecordInput("idMensaje");
            if (in != null)
                messageId = in.readByte();
            else
                messageId = 0;
        }
        catch (Exception e) {
            messageId = 0;
            saveMessageId();
        }
    }

    /**
     * Reads the application properties zedid and pg_url. If either is absent, it returns before
     * touching the flags, which keep their defaults. sflags, when present, must have at least two
     * characters: a '1' at index 0 enables rankings and a '1' at index 1 enables the web link.
     */
    public static void loadAppProperties(MIDlet middlet) {
        zedId = middlet.getAppProperty("zedid");
        pgUrl    = middlet.getAppProperty("pg_url");
        if (zedId == null || pgUrl == null) return;
        String sflags = middlet.getAppProperty("sflags");
        if(sflags != null) {
            rankingsEnabled = sflags.charAt(0)=='1';
            webLinkEnabled = sflags.charAt(1)=='1';
        }
    }
    
    /**
     * Builds an http address from pgUrl with the path /pg/ followed by mi for 0, gw for 1, and
     * nothing for any other value.
     */
    public static String buildUrl(int i) {
        StringBuffer buff = new StringBuffer("http://");
        buff.append(pgUrl);
        buff.append("/pg/");
        switch (i) {
            case 0:
                buff.append("mi");
                break;
            case 1:
                buff.append("gw");
                break;
        }
        return buff.toString();
    }
}
