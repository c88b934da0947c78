package com.util;

import android.util.Base64;

import com.welvelix.client.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private final static byte[] defaultIv = new byte[]{1, 23, 64, 33, 87, 34, 76, 3, 23, 64, 75, 23, 77, 12, 64, 77};

    private final Builder config;

    private AesCrypto(Builder config) {
        this.config = config;
    }

    public static String encrypt(String text) {
        AesCrypto crypto = AesCrypto.create("YOUR_PASSWORD", "YOUR_SALT", defaultIv);
        return crypto.encryptSafe(text);

    }

    public static String decrypt(String text) {
        AesCrypto crypto = AesCrypto.create("YOUR_PASSWORD", "YOUR_SALT", defaultIv);
        return crypto.decryptSafe(text);
    }

    public static AesCrypto create(final String password, final String salt, final byte[] iv) {
        AesCrypto result = null;
        try {
            result = Builder.create(password, salt, iv).setIterations(1).build();
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }
        return result;
    }

    /**
     * Encrypts the text passed as a parameter
     *
     * @param sourceText text to be encrypted
     * @return the encrypted text.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public String encryptData(final String sourceText) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        if (null == sourceText) {
            return null;
        }
        final SecretKey key = deriveKey(hashKey(this.config.getPassword()));
        final byte[] clear = sourceText.getBytes(this.config.getCharset());
        final Cipher cipher = Cipher.getInstance(this.config.getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, key, this.config.getIvSpec(), this.config.getRandom());
        final byte[] encoded = cipher.doFinal(clear);
        return Base64.encodeToString(encoded, this.config.getBase64Flags());
    }

    /**
     * Encrypts the string using the current settings,
     * but unlike the encryptData method, this one returns
     * null if something goes wrong. The exception is logged.
     *
     * @param sourceText the source text to encrypt
     * @return source text encrypted if no errors occur, null otherwise.
     */
    public String encryptSafe(final String sourceText) {
        String result = null;
        try {
            result = encryptData(sourceText);
        } catch (Exception ex) {
            Logger.logStatus(ex.getMessage() + ex);
        }
        return result;
    }

    /**
     * Decrypts the previously encrypted text
     *
     * @param sourceText encrypted text
     * @return decrypted text
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public String decryptData(final String sourceText) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (null == sourceText) {
            return null;
        }
        final byte[] encrypted = Base64.decode(sourceText, this.config.getBase64Flags());
        final SecretKey key = deriveKey(hashKey(this.config.getPassword()));
        final Cipher cipher = Cipher.getInstance(this.config.getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, key, this.config.getIvSpec(), this.config.getRandom());
        final byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted);
    }

    /**
     * Decrypts the string previously encrypted using
     * the current settings.
     * Unlike the decryptData method, this one returns
     * null in case of any errors, and the exceptions
     * are logged.
     *
     * @param sourceText the source text to decrypt
     * @return the decrypted string or null if an error occurs
     */
    public String decryptSafe(final String sourceText) {
        String result = null;
        try {
            result = decryptData(sourceText);
        } catch (Exception ex) {
            Logger.logStatus(ex.getMessage() + ex);
        }

        return result;
    }

    /**
     * Returns the derived key based on the hashed password
     *
     * @param passwordChars the password
     * @return the derived key.
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeySpecException
     */
    private SecretKey deriveKey(final char[] passwordChars) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeySpecException {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance(this.config.getKeyFactoryAlgorithm());
        final KeySpec spec = new PBEKeySpec(passwordChars, this.config.getSalt().getBytes(this.config.getCharset()), this.config.getIterations(), this.config.getKeyLength());
        final SecretKey key = factory.generateSecret(spec);
        return new SecretKeySpec(key.getEncoded(), this.config.getSecretKeyAlgorithm());
    }

    /**
     * Returns the hashed password
     *
     * @param password the password to hash
     * @return the hashed password
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    private char[] hashKey(final String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance(this.config.getHashAlgorithm());
        digest.update(password.getBytes(this.config.getCharset()));
        final byte[] hashed = digest.digest();
        final String base64 = Base64.encodeToString(hashed, Base64.NO_PADDING);
        return base64.toCharArray();
    }

    /**
     * Interface used in the asynch mechanism for
     * the callback.
     * The callback functions should be implemented to
     * perform actions based on status of the requested
     * operation.
     */
    public interface Callback {
        /**
         * Called with the result of the operation
         */
        void onResult(String message);

        /**
         * Called in case of errors during the ongoing operation
         */
        void onError(Exception exception);
    }

    /**
     * Asynchronously encrypts the text passed as parameter
     */
    static class EncryptTask implements Runnable {
        String text;
        AesCrypto.Callback callback;
        AesCrypto crypto;

        @Override
        public void run() {
            try {
                final String encrypted = crypto.encryptData(text);
                if (null == encrypted) {
                    callback.onError(new Exception("Encrypt return null, it normally occurs when you send a null data"));

                }
                callback.onResult(encrypted);
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }
    }

    /**
     * The configurator used to create instances of AesCrypto
     * It creates instances of AesCrypto with all the parameters
     * required to encrypt and decrypt, such as salt and IV.
     */
    public static class Builder {
        private String charset;
        private String transformation;
        private String secretKeyAlgorithm;
        private int base64Flags;
        private String keyFactoryAlgorithm;
        private String salt;
        private String password;
        private int keyLength;
        private int iterations;
        private String randomAlgorithm;
        private byte[] iv;
        private SecureRandom random;
        private IvParameterSpec ivSpec;
        private String hashAlgorithm;

        public static Builder create(final String password, final String salt, final byte[] iv) {
            return new Builder()
                    .setIv(iv)
                    .setPassword(password)
                    .setSalt(salt)
                    .setKeyLength(128)
                    .setSecretKeyAlgorithm("AES")
                    .setCharset("UTF8")
                    .setIterations(65536)
                    .setHashAlgorithm("SHA1")
                    .setBase64Flags(Base64.NO_WRAP)
                    .setTransformation("AES/CBC/PKCS5Padding")
                    .setRandomAlgorithm("SHA1PRNG")
                    .setKeyFactoryAlgorithm("PBKDF2WithHmacSHA1")
                    ;
        }

        public AesCrypto build() throws NoSuchAlgorithmException {
            this.setRandom(SecureRandom.getInstance(this.getRandomAlgorithm()));
            this.setIvSpec(new IvParameterSpec(this.getIv()));
            return new AesCrypto(this);
        }

        private String getCharset() {
            return charset;
        }

        public Builder setCharset(final String charset) {
            this.charset = charset;
            return this;
        }

        private String getTransformation() {
            return transformation;
        }

        public Builder setTransformation(final String transformation) {
            this.transformation = transformation;
            return this;
        }

        private String getSecretKeyAlgorithm() {
            return secretKeyAlgorithm;
        }

        public Builder setSecretKeyAlgorithm(final String secretKeyAlgorithm) {
            this.secretKeyAlgorithm = secretKeyAlgorithm;
            return this;
        }

        private int getBase64Flags() {
            return base64Flags;
        }

        public Builder setBase64Flags(final int base64Flags) {
            this.base64Flags = base64Flags;
            return this;
        }

        private String getKeyFactoryAlgorithm() {
            return keyFactoryAlgorithm;
        }

        public Builder setKeyFactoryAlgorithm(final String keyFactoryAlgorithm) {
            this.keyFactoryAlgorithm = keyFactoryAlgorithm;
            return this;
        }

        private String getSalt() {
            return salt;
        }

        public Builder setSalt(final String salt) {
            this.salt = salt;
            return this;
        }

        private String getPassword() {
            return password;
        }

        public Builder setPassword(final String password) {
            this.password = password;
            return this;
        }

        private int getKeyLength() {
            return keyLength;
        }

        public Builder setKeyLength(final int keyLength) {
            this.keyLength = keyLength;
            return this;
        }

        private int getIterations() {
            return iterations;
        }

        public Builder setIterations(final int iterations) {
            this.iterations = iterations;
            return this;
        }

        private String getRandomAlgorithm() {
            return randomAlgorithm;
        }

        public Builder setRandomAlgorithm(final String randomAlgorithm) {
            this.randomAlgorithm = randomAlgorithm;
            return this;
        }

        private byte[] getIv() {
            return iv;
        }

        public Builder setIv(final byte[] iv) {
            this.iv = iv;
            return this;
        }

        private SecureRandom getRandom() {
            return random;
        }

        public Builder setRandom(final SecureRandom random) {
            this.random = random;
            return this;
        }

        private IvParameterSpec getIvSpec() {
            return ivSpec;
        }

        public Builder setIvSpec(final IvParameterSpec ivSpec) {
            this.ivSpec = ivSpec;
            return this;
        }

        private String getHashAlgorithm() {
            return hashAlgorithm;
        }

        public Builder setHashAlgorithm(final String hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
            return this;
        }
    }
}
