package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;
import coldfusion.pdf.service.crypt.PDFgCryptoUtils;
import coldfusion.pdf.service.remote.PDFGServlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 *
 * Helper class which interacts with PDFgCryptoUtils and internally maintains the server id to session id map and the public key
 *
 */
public class CFPDFgCryptoHelper {

    /**
     * Null until initCrypthandler succeeds; generateSessionId passes it to rsaEncrypt, so
     * initialization must come first.
     */
    private static PublicKey publicKey;
    private static final String SESSIONID_FILE = "sessionId.json";
    private final static String RSA = "RSA";
    private static final Object readWriteLock = new Object();
    /**
     * Every file read replaces this field with a new map built from the file contents.
     */
    private static ConcurrentHashMap<String,String> sessionIdMap = new ConcurrentHashMap<String, String>();

    /**
     * This method must be called first before invoking any of the methods of this Helper class as this will initialize the public key
     * @param pubKey
     * @throws PDFgCryptoException
     */
    public static void initCrypthandler(String pubKey) throws PDFgCryptoException {
            // Expects Base64 of an X.509-encoded RSA key; bad Base64 throws
            // IllegalArgumentException, which is not caught here, while key errors become
            // PDFgCryptoException.
            byte[] publicBytes = Base64.getDecoder().decode(pubKey.getBytes(StandardCharsets.UTF_8));
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory =null;
            try {
                keyFactory = KeyFactory.getInstance(RSA);
                publicKey = keyFactory.generatePublic(keySpec);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                CFPDFGLoggingService.log(Level.SEVERE, "Error while initializing public key " + Arrays.toString(e.getStackTrace()));
                throw new PDFgCryptoException("Error while initializing public key", e);
            }

    }

    /**
     * Method to get the byte array from long data
     * @param val
     * @return
     */
    private static byte[] getBytes(Long val)
    {
        // Eight bytes, most significant first, e.g. 1L becomes 00 00 00 00 00 00 00 01.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putLong(val);
        return buf.array();
    }

    /**
     * Method to populate the serverid as key and sessionid as value to the sessionidmap
     */
    public static void populateSessionIdMap() {
        // A missing file keeps the current map; read errors are only logged.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            File sessionIdFile = new File(getFullSessionIdFilePath());
            synchronized (readWriteLock)
            {
                if (sessionIdFile.exists())
                {
                    sessionIdMap = objectMapper.readValue(sessionIdFile, ConcurrentHashMap.class);
                }
            }
        } catch (IOException e) {
            CFPDFGLoggingService.log(Level.WARNING, "Unable to read the session data. Reason : "+
                    Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Generates session id from long , encrypts it using the public key and returns byte array
     * @param serverId
     * @return the encrypted session id
     * @throws PDFgCryptoException
     */
    static byte[] generateSessionId(String serverId) throws PDFgCryptoException {
                // Read, put and write run under one lock, so calls for different servers do not
                // drop each other's entries from the file.
                ObjectMapper objectMapper = new ObjectMapper();
                File sessionIdFile = new File(getFullSessionIdFilePath());
                    try {
                synchronized (readWriteLock)
                {
                    if (sessionIdFile.exists())
                    {
                        sessionIdMap = objectMapper.readValue(sessionIdFile, ConcurrentHashMap.class);
                    }
                    long sessionId = PDFgCryptoUtils.generateRandom();
                    // A new id replaces any earlier one for this server, so tokens tied to the old
                    // id no longer authenticate.
                    sessionIdMap.put(serverId, String.valueOf(sessionId));
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(sessionIdFile, sessionIdMap);
                }
                        // The id is stored as a decimal string and parsed back to a long before
                        // encryption; any failure, including I/O, becomes ERROR_ENCRYPTION.
                        return PDFgCryptoUtils.rsaEncrypt(getBytes(Long.valueOf(sessionIdMap.get(serverId))), publicKey);
                    } catch (Exception e) {
                        CFPDFGLoggingService.log(Level.SEVERE, "Error while generating session id " + Arrays.toString(e.getStackTrace()));
                        throw new PDFgCryptoException(CFPDFGErrorCodes.ERROR_ENCRYPTION, e);
                    }
    }

    /**
     * constructs the full path of the file where the serverid-sessionid entries are stored
     * @return
     */
    private static String getFullSessionIdFilePath()
    {
        // The separator is added only when the servlet path lacks one, so "/app/" and "/app" both
        // give "/app/Resources/bin/sessionId.json".
        if(PDFGServlet.getServletPath().endsWith(File.separator))
        {
            return (PDFGServlet.getServletPath() +"Resources" + File.separator + "bin" + File.separator + SESSIONID_FILE);
        }
        else {
            return (PDFGServlet.getServletPath() +File.separator+"Resources" +File.separator + "bin" +File.separator+ SESSIONID_FILE);
        }
    }

    /**
     * Method validates authtoken by decrypting it with the session id stored for the server id,
     * else Authentication failed exception will be thrown
     * @param serverId
     * @param authToken
     * @throws PDFgCryptoException
     */
    public static void authenticateToken(String serverId, String authToken) throws PDFgCryptoException {
        // Only the in-memory map is checked, not the file; an unknown server fails with
        // SERVER_AUTH_FAILED and no cause.
        String sessionId = sessionIdMap.get(serverId);
        if (sessionId == null){
            throw new PDFgCryptoException("SERVER_AUTH_FAILED",null);
        } else
        {
            try {
               // The decrypted value is discarded; the token passes if decryption does not throw.
               PDFgCryptoUtils.decrypt(authToken,sessionId);
            } catch (Exception e) {
                CFPDFGLoggingService.log(Level.SEVERE, "Authentication Failure " + Arrays.toString(e.getStackTrace()));
                throw new PDFgCryptoException(CFPDFGErrorCodes.ERROR_DECRYPTION, e);
            }
        }
    }

    /**
     * remove session id from server
     */
    public static void removeSessionId(String serverId){
        ObjectMapper objectMapper = new ObjectMapper();
        File sessionIdFile = new File(getFullSessionIdFilePath());
        try {
            // When the file is absent nothing changes, including the in-memory entry.
            if (sessionIdFile.exists()) {
                synchronized (readWriteLock) {
                    sessionIdMap = objectMapper.readValue(sessionIdFile, ConcurrentHashMap.class);
                    sessionIdMap.remove(serverId);
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(sessionIdFile, sessionIdMap);
                }
            }
        }catch (IOException e){
                CFPDFGLoggingService.log(Level.SEVERE,"Unable to remove session id from file"+ Arrays.toString(e.getStackTrace()));
        }
    }
}
