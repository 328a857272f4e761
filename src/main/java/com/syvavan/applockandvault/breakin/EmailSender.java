package com.syvavan.applockandvault.breakin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvavan.applockandvault.AppPreferences;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender {
	private String senderAddress, recipientAddress, authToken;
	private Context context;
	private Session mailSession;
	private SMTPTransport transport;

	private AccountManager accountManager;
	private AppPreferences appSettings;

	public EmailSender(Context context, String senderAddress, String recipientAddress) {
		this.context = context;
		accountManager = AccountManager.get(this.context);
		appSettings = AppPreferences.getInstance(this.context);
		this.senderAddress = senderAddress;
		this.recipientAddress = recipientAddress;
		authToken = appSettings.getAccountAuthToken();

	}

	private void refreshAuthToken() {
		final Bundle acctParameters = new Bundle();
		accountManager.invalidateAuthToken("com.google", authToken);
		appSettings.setAccountAuthToken("");
		authToken = "";

		final Account googleAccount = new Account(senderAddress, "com.google");

		AccountManagerFuture<Bundle> future = accountManager.getAuthToken(googleAccount,
				"oauth2:https://mail.google.com", acctParameters, true, null, null);

		if (future != null) {

			try {
				Bundle bnd = future.getResult();
				authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
				appSettings.setAccountAuthToken(authToken);

			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public synchronized boolean connect() {
		if (TextUtils.isEmpty(senderAddress))
			return false;

		refreshAuthToken();

		if (!TextUtils.isEmpty(authToken)) {

			final Properties props = new Properties();
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
			props.put("mail.smtp.sasl.enable", "false");
			mailSession = Session.getInstance(props);

			transport = new SMTPTransport(mailSession, null);
			try {
				transport.connect("", 587, senderAddress, null);

				final byte[] oauthBytes = String.format("", senderAddress, authToken)
						.getBytes();
				byte[] response = BASE64EncoderStream.encode(oauthBytes);
				String oauthFinal = "" + new String(response);

				transport.issueCommand(oauthFinal, 235);
				return true;
			} catch (MessagingException e) {
				e.printStackTrace();

			}
		}

		return false;
	}


	public void disconnect() {
		if (transport != null) {
			try {
				transport.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}

			transport = null;
		}
	}

	public synchronized boolean sendEmail(String subject, String text, String[] imageFileNames) {
		MimeMessage message = null;
		boolean sent = false;

		try {
			message = new MimeMessage(mailSession);
			message.setSender(new InternetAddress(senderAddress));
			message.setSubject(subject);
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientAddress));

			MimeMultipart multipart = new MimeMultipart();

			MimeBodyPart textObj = new MimeBodyPart();
			textObj.setContent(text, "text/html;charset=\"utf-8\"");
			multipart.addBodyPart(textObj);


			if (imageFileNames != null) {
				for (String fileName : imageFileNames) {
					File imageFile = new File(context.getFilesDir(), fileName);

					if (imageFile.exists()) {
						MimeBodyPart fileBodyPart = new MimeBodyPart();
						FileDataSource imgSource = new FileDataSource(imageFile);
						fileBodyPart.setDataHandler(new DataHandler(imgSource));
						fileBodyPart.setFileName(imgSource.getName());
						multipart.addBodyPart(fileBodyPart);
					}

				}
			}

			message.setContent(multipart);

			transport.sendMessage(message, message.getAllRecipients());
			sent = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sent;
	}
}
