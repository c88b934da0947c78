package com.util;

/**
 * Asynchronously encrypts the text passed as parameter
 */
class AesCrypto$1 implements Runnable {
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
