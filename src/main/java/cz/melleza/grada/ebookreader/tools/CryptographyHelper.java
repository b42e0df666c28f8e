/*
 * Creates a 2048-bit RSA key pair, exports its public half as XML and keeps its private half in a
 * key store. That store is the Android key store when it loads, otherwise a default-type store
 * kept in a file in the app's files directory. loadKeyStore makes that choice and returns a flag
 * that savePrivateKey, getPrivateKey and removePrivateKey branch on. decryptRSASymettricalKey
 * unwraps a symmetric key with the private key, and decryptedBookStream uses that key and an IV to
 * decrypt a stream with AES-CBC. isSignatureValid checks a SHA-512 RSA signature over a stream,
 * and getServerPublicRSAKey builds a public key from an embedded modulus.
 */
package cz.melleza.grada.ebookreader.tools;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class CryptographyHelper {
    /**
     * Name of the key store file under Context.getFilesDir(), used only when the Android key store
     * fails to load.
     */
    private static final String DEFAULT_KEYSTORE_FILE = "bpks";
    public static final String KEY_PAIR_ALGORITHM = "RSA";
    public static final String PRIVATE_KEY_NAME = "BookPortPrivateKey";
    public static final int KEYSIZE = 2048;

    public static KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(CryptographyHelper.KEY_PAIR_ALGORITHM);
        kpg.initialize(CryptographyHelper.KEYSIZE);
        KeyPair kp = kpg.genKeyPair();

        return kp;
    }

    /**
     * Modulus and exponent are written as unsigned big-endian bytes in unwrapped base64, so an
     * exponent of 3 becomes the byte 03 and the text Aw==.
     */
    public static String getXMLPublicRSAKey(KeyPair keyPair) throws KeyStoreException {
        RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
        return "<RSAKeyValue><Modulus>"+Base64.encodeToString(toUnsigned(pubKey.getModulus()), Base64.NO_WRAP)+"</Modulus><Exponent>"+
                Base64.encodeToString(toUnsigned(pubKey.getPublicExponent()), Base64.NO_WRAP)+"</Exponent></RSAKeyValue>";
    }

    /**
     * BigInteger.toByteArray gives two's complement and adds a zero byte in front when the top bit
     * is set, so a 2048-bit modulus comes back as 257 bytes and is cut to 256.
     */
    private static byte[] toUnsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        if (b[0] == (byte)0x00) {
            byte[] temp = new byte[b.length - 1];
            System.arraycopy(b, 1, temp, 0, temp.length);
            return temp;
        }
        return b;
    }

    /**
     * The certificate is made from the same pair and stored as the entry's chain, which
     * KeyStore.setKeyEntry requires for a private key; an earlier entry under the alias is
     * replaced.
     */
    public static void savePrivateKey(KeyPair keypair, Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, SignatureException, UnrecoverableKeyException {
        Pair<KeyStore, Boolean> ks = loadKeyStore(context);

        X509Certificate certificate = generateCertificate(keypair);

        if(ks.second) {
            ks.first.setKeyEntry(PRIVATE_KEY_NAME, keypair.getPrivate(), null, new Certificate[]{certificate});
        }
        else {
            // In the file-backed store the entry is protected by the settings access key, and
            // getPrivateKey passes the same key to read it back.
            ks.first.setKeyEntry(PRIVATE_KEY_NAME, keypair.getPrivate(), BookportSettings.getAccessKey(context).toCharArray(), new Certificate[]{certificate});
            File file = new File(context.getFilesDir(), DEFAULT_KEYSTORE_FILE);
            // The keystore password is made once, with the file. loadKeyStore later reads the
            // file with the password saved here.
            if(!file.exists()) {
                SecureRandom random = new SecureRandom();
                // 130 random bits written in base 32 give a password of at most 26 characters.
                String password = new BigInteger(130, random).toString(32);
                BookportSettings.setKeyPwd(context, password);
            }
            ks.first.store(new FileOutputStream(file), BookportSettings.getKeyPwd(context).toCharArray());
        }
    }

    /**
     * Any exception from the Android key store leads to the fallback, which loads the file with
     * the saved password or, with no file yet, starts an empty store in memory.
     */
    private static Pair<KeyStore,Boolean> loadKeyStore(Context context) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        KeyStore ks;
        Boolean isAndroidKeystore = false;

        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            isAndroidKeystore = true;
        }
        catch (Exception e) {
            Logger.LogError(CryptographyHelper.class.getSimpleName(), "removePrivateKey", e);
            ks = KeyStore.getInstance(KeyStore.getDefaultType());

            File file = new File(context.getFilesDir(), DEFAULT_KEYSTORE_FILE);
            if(file.exists())
                ks.load(new FileInputStream(file), BookportSettings.getKeyPwd(context).toCharArray());
            else
                ks.load(null);
        }

        return new Pair<>(ks, isAndroidKeystore);
    }

    /**
     * Only the file-backed store needs writing back, and only when its file exists; with no file
     * the store was empty in memory and there is nothing to persist.
     */
    public static void removePrivateKey(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        Pair<KeyStore, Boolean> ks = loadKeyStore(context);

        ks.first.deleteEntry(PRIVATE_KEY_NAME);
        File file = new File(context.getFilesDir(), DEFAULT_KEYSTORE_FILE);
        if(!ks.second && file.exists())
            ks.first.store(new FileOutputStream(file), BookportSettings.getKeyPwd(context).toCharArray());
    }

    /**
     * Self-signed: issuer and subject are the same name, the serial is 1, and it is valid from now
     * for 100 years.
     */
    private static X509Certificate generateCertificate(KeyPair keyPair) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

        certGen.setSerialNumber(BigInteger.valueOf(1));
        certGen.setSubjectDN(new X509Principal("CN=Bookport"));
        certGen.setIssuerDN(new X509Principal("CN=Bookport"));
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setNotBefore(GregorianCalendar.getInstance().getTime());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.YEAR, 100);
        certGen.setNotAfter(calendar.getTime());
        certGen.setSignatureAlgorithm("SHA1WithRSAEncryption");

        // From Android P (API 28) the provider is found by default lookup; earlier versions name
        // the "BC" provider, the same split as in isSignatureValid.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return certGen.generate(keyPair.getPrivate());

        return certGen.generate(keyPair.getPrivate(), "BC");
    }

    /**
     * Returns null when no entry exists under the alias. The password must match savePrivateKey:
     * none for the Android key store, the access key otherwise.
     */
    public static Key getPrivateKey(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        Pair<KeyStore, Boolean> ks = loadKeyStore(context);

        if(ks.second) {
            return ks.first.getKey(PRIVATE_KEY_NAME, null);
        }
        return ks.first.getKey(PRIVATE_KEY_NAME, BookportSettings.getAccessKey(context).toCharArray());
    }
    /**
     * With a 2048-bit key the input must be a single 256-byte block, and PKCS#1 padding leaves at
     * most 245 bytes of output.
     */
    public static byte[] decryptRSASymettricalKey(byte[] data, Key privateKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(data);
    }

    /**
     * The key length picks the AES variant (16, 24 or 32 bytes) and the IV must be 16 bytes. Data
     * is decrypted only as the caller reads, padding is checked at the end of the stream, and
     * closing the returned stream closes istream.
     */
    public static CipherInputStream decryptedBookStream(byte[] symetricalAESKey, byte[] symetricalInitializationVector, InputStream istream) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException, NoSuchProviderException, SignatureException {
        SecretKeySpec key = new SecretKeySpec(symetricalAESKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(symetricalInitializationVector));

        CipherInputStream cis = new CipherInputStream(istream, cipher);

        return cis;
    }

    public static boolean isSignatureValid(DataInputStream istream, RSAPublicKey publicRSAKey, byte[] signatureBytes) throws NoSuchProviderException, NoSuchAlgorithmException, IOException, SignatureException, InvalidKeyException {
        Signature rs5Signature;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            rs5Signature = Signature.getInstance("SHA512withRSA");
        else
            rs5Signature = Signature.getInstance("SHA512withRSA", "BC");
        rs5Signature.initVerify(publicRSAKey);

        // The whole stream is fed to the signature in 4096-byte chunks and closed before verify,
        // so the caller cannot read it again.
        byte[] buffer = new byte[4096];
        int length = 0;
        while ((length = istream.read(buffer)) != -1)
            rs5Signature.update(buffer, 0, length);
        istream.close();

        return rs5Signature.verify(signatureBytes);
    }

    public static RSAPublicKey getServerPublicRSAKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] publicMod = Base64.decode("zNHRDa8ft5/YiR3LtDkuVK/Ds6pMBC3wmbEGu1k+RzDTryQ6Rk5d7yM0P32Ao0C+lO3/ScQhlJrzAGN94h88+f2rbBFsvpRO7aPt7BtOtV67GkBPgGjNEt2XjzuQoB7VQ2SU07wkIU4FUocC3K+baHRva0l4HiYpLD1+hqBcFBgSMG+7AmULrfrgk53HTlKMrVGWW/GA6EVW2/nXTG+nR0xOvDy5Cg0BgiyO083WghVVg5tqMslNL0gxpfXGoGoydJYwQ4PogAej+GcamV1WXOpj1wvCW74Sr6j3fwmZ/NvkbJvBgInGiQG/nohJfQH90O47lfd7yHsPfzvmI4IaIw==", Base64.NO_WRAP);
        // The zero byte in front makes BigInteger(byte[]) read the modulus as positive even when
        // its top bit is set; the buffer is sized for a 2048-bit, 256-byte modulus.
        byte[] extended = new byte[256 + 1];
        ByteBuffer temp = ByteBuffer.wrap(extended);
        temp.put((byte)0x00);
        temp.put(publicMod, 0, publicMod.length);
        BigInteger modulus = new BigInteger(temp.array());

        BigInteger exponent = new BigInteger(Base64.decode("AQAB", Base64.NO_WRAP));
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance(CryptographyHelper.KEY_PAIR_ALGORITHM);
        RSAPublicKey publicKey = (RSAPublicKey ) keyFactory.generatePublic(spec);
        return publicKey;
    }
}
