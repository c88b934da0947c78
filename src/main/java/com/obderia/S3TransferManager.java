/*
 * Lazily builds one Cognito credentials provider, one S3 client and one TransferUtility, each on
 * its first request and reused afterwards. Each getter builds the one before it in that chain when
 * needed. Transfers elsewhere go through getTransferUtility, while deleteFile uses the client
 * directly.
 */
package com.obderia;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

/**
 * Provides Singleton Instances of S3 Instance
 * Also provides helper functions to access some common resources
 */
public class S3TransferManager {
    private static CognitoCachingCredentialsProvider credentialsProvider = null;
    private static AmazonS3Client s3Client = null;
    private static TransferUtility transferUtility = null;

    //Public base URL of the image bucket
    public static final String BASE_URL = System.getProperty("images.base.url", "https://images.example") + File.separator;

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        // Without the cognito.endpoint system property, the provider uses the identity pool in the
        // AP_NORTHEAST_2 region; with it, an identity client holding anonymous credentials is
        // pointed at that endpoint.
        if (credentialsProvider == null) {
            String cognitoEndpoint = System.getProperty("cognito.endpoint");
            if (cognitoEndpoint == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_2);
            } else {
                // the identity service of this machine's stand-in (tests and runs set cognito.endpoint)
                AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
                identityClient.setEndpoint(cognitoEndpoint);
                credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                        null, "COGNITO_IDENTITY_POOL_ID", null, null, identityClient, null);
            }
        }
        return credentialsProvider;
    }

    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            // The V4 signer is forced, and the endpoint comes from the s3.endpoint system property
            // or falls back to the regional default.
            s3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()),
                    new ClientConfiguration().withSignerOverride("AWSS3V4SignerType"));
            s3Client.setEndpoint(System.getProperty("s3.endpoint", "s3-ap-northeast-2.amazonaws.com"));
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            // The application context is used so the cached instances never hold the caller's own
            // context.
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return transferUtility;
    }

    public static void deleteFile(Context context, String value) {
        // Deletes the object whose key is value from the bucket; AmazonS3Client makes this a
        // blocking call on the calling thread.
        getS3Client(context.getApplicationContext()).deleteObject("example-image-bucket", value);
    }
}
