/*
 * Runs one fingerprint check per authenticate call. It generates an AES/CBC/PKCS7 key in the
 * Android KeyStore that is usable only after user authentication, initialises an encrypting cipher
 * with it, wraps that in a CryptoObject and hands it to FingerprintManager through the inner
 * AuthCallback. The inner class reports results to the FingerprintCallback held in the outer
 * listener field, which both classes share. The order createKey, then initCipher, then
 * startListening is required, because initCipher reads the keyStore field that createKey sets.
 */
package com.syvavan.applockandvault;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Helper for fingerprint authentication backed by a key in the Android KeyStore.
 */
@TargetApi(23)
public class FingerprintHelper {

	interface FingerprintCallback {
		void onFailed();
		void onSuccess();
	}

	private Context context;
	private FingerprintCallback listener;
	private static String KEY_ALIAS = "eal_unlock_key";

	AuthCallback authCallback;
	private FingerprintManager.CryptoObject cryptoObject;
	private FingerprintManager fingerprintManager;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher cipher;


	public FingerprintHelper(Context context) {
		this.context = context;
		// This is null when the system provides no FingerprintManager, and both capability checks
		// then report false.
		fingerprintManager = context.getSystemService(FingerprintManager.class);



	}

	public boolean initCipher() {
		try {
			cipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/"
							+ KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} catch (CertificateException | UnrecoverableKeyException | KeyStoreException
				| IOException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}

	protected void createKey() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException e) {
			throw new RuntimeException("Failed to get an instance of KeyStore", e);
		}
		try {
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}

		try {
			keyStore.load(null);
			// Requiring user authentication means the key can only be used through an
			// authenticated CryptoObject. CBC with PKCS7 here must match the transformation in
			// initCipher, or cipher init fails.
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
				| IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isFingerprintEnrolled() {
		return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
	}

	public boolean isHardwareDetected() {
		return fingerprintManager != null && fingerprintManager.isHardwareDetected();
	}




	public void authenticate(FingerprintCallback callback) {
		this.listener = callback;



		// With no hardware or no enrolled finger it returns silently: the callback is stored but
		// never called.
		if (!isFingerprintEnrolled()) return;

		try {
			// A new key is generated under the same alias on every call, before the cipher is
			// prepared.
			createKey();
			if (initCipher()) {
				cryptoObject = new FingerprintManager.CryptoObject(cipher);
				authCallback = new AuthCallback(context);
				authCallback.startListening(fingerprintManager, cryptoObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void cancelAuthentication() {
		if (authCallback != null) {
			authCallback.cancelListening();
		}
	}

	class AuthCallback extends FingerprintManager.AuthenticationCallback {
		private Context context;
		private CancellationSignal cancellationSignal;
		/**
		 * Set by cancelListening, so the error callback that follows a cancel is not reported as a
		 * failure.
		 */
		private boolean cancelled = false;

		public AuthCallback(Context context) {
			this.context = context;
		}

		public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
			cancellationSignal = new CancellationSignal();
			cancelled = false;
			// Without the USE_FINGERPRINT permission no scan starts and the listener is never
			// called.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			if (!cancelled) {
				notifyFailure(errString);
			}
		}

		/**
		 * An unrecognised finger and, below, each help hint during a scan both report onFailed.
		 */
		@Override
		public void onAuthenticationFailed() {
			notifyFailure("onAuthenticationFailed");
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			notifyFailure(helpString);
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			if (listener != null) listener.onSuccess();
		}

		public void cancelListening() {
			// The null check and clearing the signal make repeat calls harmless. The flag is set
			// before cancel so the error callback that follows is ignored.
			if (cancellationSignal != null) {
				cancelled = true;
				try {
					cancellationSignal.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cancellationSignal = null;
			}
		}

		private void notifyFailure(CharSequence message) {
			// Every failure path ends here, and only onFailed is sent; the message is not passed
			// on.
			if (listener != null) listener.onFailed();
		}
	}

}
