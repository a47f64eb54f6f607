/*
 * Lets the user pick a file through the system chooser and, if its path ends in ".pdf", writes a
 * CMS signature of that file next to it with ".p7s" appended to the name. execute registers the
 * provider at position 1 and opens the chooser. onActivityResult turns the returned Uri into a
 * File and passes it to SignPDF. SignPDF reads the on-screen fields, makes a fresh RSA key pair
 * and a self-signed certificate, then signs and reports the result by toast or dialog. SignPDF
 * asks for the "BC" provider by name, so execute must have run earlier in the same process.
 */
package com.lorvivo.p7ssigner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableFile;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class MainActivity extends Activity 
{  
	/**
	 * Request code sent with startActivityForResult and matched in onActivityResult to recognise
	 * the chooser's reply.
	 */
	private static final int FILE_SELECT_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//Handle action bar item clicks here. The action bar will
		//automatically handle clicks on the Home/Up button, so long
		//as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed here and triggers nothing else.
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//+++ Return the File Name with out the extension
	public String GetFileNameWithoutExtension(File file)
	{
		// Cuts the name at the last dot only when that dot is past index 0, so "report.final.pdf"
		// gives "report.final" and ".hidden" stays whole.
		String fileName = "";
		try
		{
			fileName = file.getName();
			int pos = fileName.lastIndexOf(".");
			if (pos > 0)
			{
			    fileName = fileName.substring(0, pos);
			}
			else
			{
			   fileName = file.getName();
			}
		}
		catch(Exception ex)
		{
			fileName = file.getName();
		}
		return fileName;
	}
	
	// +++ Sign the file
	public void SignPDF(File inputFile) 
	{
		try
		{
			// Any failure here, including the empty-name check, jumps to the catch below, which
			// shows the exception message in a dialog, so no file is written.
			CheckBox rsaKeySize2048 = findViewById(R.id.checkBoxRSA2048);
			EditText editTextCN = findViewById(R.id.editTextCN);
			EditText editTextO = findViewById(R.id.editTextO); 
			EditText editTextE = findViewById(R.id.EditTextE); 
			CheckBox checkBoxCertify = findViewById(R.id.checkBoxCertify);
			
			if(editTextCN.getText().toString().trim().isEmpty())
			{
				throw new Exception("Your Name field cannot be empty.");
			}
			 
			String subjectDN = "CN=" + editTextCN.getText().toString().trim();
			
			if(!editTextO.getText().toString().trim().isEmpty())
			{
				subjectDN = subjectDN + ",O=" + editTextO.getText().toString().trim();
			}
			
			if(!editTextE.getText().toString().trim().isEmpty())
			{
				subjectDN = subjectDN + ",E=" + editTextE.getText().toString().trim();
			}
			
			// The key size is 2048 bits when the checkbox is ticked, otherwise 1024.
			int rsaKeySize = 1024;
			if(rsaKeySize2048.isChecked())
			{
				rsaKeySize = 2048;
			}
		
		    KeyPair keyPair = generateKeyPair(rsaKeySize);
		    X509V3CertificateGenerator  certGen = new X509V3CertificateGenerator();
		    // 128 random bits give a non-negative serial below 2^128.
		    BigInteger serialNumber = new BigInteger(128, new Random());
		    certGen.reset();
	        certGen.setSerialNumber(serialNumber);
	        // Issuer and subject are the same name, and the certificate is signed with its own
	        // private key below, which makes it self-signed.
	        certGen.setIssuerDN(new X509Name(subjectDN)); 
	        certGen.setSubjectDN(new X509Name(subjectDN)); 
	        Calendar c = Calendar.getInstance();
	        c.setTime(new Date(System.currentTimeMillis()));
	        c.add(Calendar.DATE, 1095);
	        // notBefore is 100000 ms (100 seconds) before now, and notAfter is 1095 days after
	        // now.
	        certGen.setNotBefore(new Date(System.currentTimeMillis()-100000));
	        certGen.setNotAfter(c.getTime());
	        certGen.setPublicKey(keyPair.getPublic()); 
	        certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(
	            KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.encipherOnly));
	        ASN1EncodableVector purposes = new ASN1EncodableVector();
	        purposes.add(KeyPurposeId.id_kp_clientAuth);
	        purposes.add(KeyPurposeId.id_kp_emailProtection);
	        certGen.addExtension(X509Extensions.ExtendedKeyUsage, false, ExtendedKeyUsage.getInstance(new DERSequence(purposes)));
	        certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
	        certGen.setSignatureAlgorithm("SHA1withRSAEncryption");
	        
	        X509Certificate certificate = certGen.generate(keyPair.getPrivate()); 
	        
	        // The chain holds one entry because the certificate is its own issuer.
	        X509Certificate[] certChain = new X509Certificate[1]; 
	        certChain[0] = certificate;
	        
	        KeyStore keyStore = KeyStore.getInstance("PKCS12");
	        char[] password = "pasword!@33".toCharArray();
	        // load(null, ...) creates an empty in-memory store, which setKeyEntry fills with the
	        // key and chain under the untrimmed CN text.
	        keyStore.load(null, password);
	        keyStore.setKeyEntry(editTextCN.getText().toString(), keyPair.getPrivate(), password, certChain);
	        
	        // The certificate goes into the signed data so a verifier can check the signature from
	        // the .p7s alone.
	        CMSSignedDataGenerator      gen    = new CMSSignedDataGenerator();
	        List                        certList = new ArrayList();
	        certList.add(certificate);
	        Store                       certs = new JcaCertStore(certList);
	        
	     // Sign SHA1
            ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(keyPair.getPrivate());
            // The signer defaults to SHA1withRSA; when the certify box is ticked it is rebuilt as
            // SHA256withRSA over the same key.
            if(checkBoxCertify.isChecked())
            {
        	    //Sign SHA256
        	    signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(keyPair.getPrivate());
        	}
	        
            // The digest calculator provider from "BC" hashes the content for the signer info, and
            // the certificate identifies which key signed.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, certificate));
            gen.addCertificates(certs);
	        
	        CMSTypedData msg = new CMSProcessableFile(inputFile);
	        // Passing true encapsulates the file's bytes, so the .p7s contains the whole PDF plus
	        // the signature and grows with the input.
	        CMSSignedData sigData = gen.generate(msg, true);
	        
	        // The suffix is appended to the full path, for example /sdcard/a.pdf becomes
	        // /sdcard/a.pdf.p7s, and FileOutputStream replaces any earlier file of that name.
	        String signedFileName = inputFile + ".p7s";
	        File signedFile = new File(signedFileName);
	        
	        // finally closes the stream even when write throws; that exception then reaches the
	        // error dialog.
	        FileOutputStream sigOut = new FileOutputStream(signedFile);
	        try
	        {
	            sigOut.write(sigData.getEncoded());
	        }
	        finally
	        {
	            sigOut.close();
	        }
	        
	        Context context = getApplicationContext();
			Toast toastSuccess = Toast.makeText(context, "The signed file was saved as: " + signedFileName, Toast.LENGTH_LONG);
			toastSuccess.show(); 	
			
		}
		catch (Exception ex)
		{
			
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setMessage("Error: " + ex.getMessage());
			dlgAlert.setTitle("Error");
			dlgAlert.setPositiveButton("OK", null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
	}

	/**
	 * Runs on every press: insertProviderAt puts the provider first in JCA lookup and returns -1
	 * without adding a copy if it is already installed.
	 */
	public void execute(View view)
	{
		try
		{
			//+++++++++++++++___SPONGY CASTLE___++++++++++++++++
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
			
			// Any MIME type can be picked; the PDF restriction is applied later in
			// onActivityResult by file extension.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("*/*");
		    intent.addCategory(Intent.CATEGORY_OPENABLE);

		    try
		    {
		        startActivityForResult(Intent.createChooser(intent, "Select a PDF file"), FILE_SELECT_CODE);
		    }
		    catch (ActivityNotFoundException ex)
		    {
		        // Shown when no app can handle the chooser intent, so the request never reaches
		        // onActivityResult.
		        Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		    }
			
		}
		catch (Exception ex)
		{
			Context context = getApplicationContext();
			Toast toast = Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Shows a fixed information dialog; any exception is ignored and nothing is shown.
	 */
	public void about(View view)
	{
		try
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setMessage("Website: www.app-website.example" + System.getProperty("line.separator")
			 + System.getProperty("line.separator") + "This free app uses: " + System.getProperty("line.separator")
			 + System.getProperty("line.separator") + "Spongy Castle: https://rtyley.github.io/spongycastle/");
			dlgAlert.setTitle("About");
			dlgAlert.setPositiveButton("OK", null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		try
		{
			switch (requestCode)
			{
				case FILE_SELECT_CODE:
				if (resultCode == RESULT_OK)
				{
					// Get the Uri of the selected file 
					Uri uri = data.getData();
	
					// The raw Uri path is the default, which fits Uris whose path is already a
					// filesystem path.
					File fileToSign = new File(uri.getPath()); 
					
					String uriPath = uri.getPath();
					// For example "/document/primary:Download/a.pdf" gives volume "primary" and
					// uriPath "Download/a.pdf", which resolves under external storage;
					// "/document/ABCD-EF01:x.pdf" resolves to /storage/ABCD-EF01/x.pdf.
					if (uri.getPath().contains(":"))
			    	{
						// Resolve the part after ':' in the volume named before it: primary external storage, a raw path or /storage/<volume id>
						int colon = uri.getPath().indexOf(":");
						String volume = uri.getPath().substring(uri.getPath().lastIndexOf("/", colon) + 1, colon);
						uriPath = uri.getPath().substring(colon + 1);
						File volumeRoot = Environment.getExternalStorageDirectory();
						if (volume.equals("raw"))
						{
							volumeRoot = new File("/");
						}
						else if (!volume.equals("primary"))
						{
							volumeRoot = new File("/storage", volume);
						}
			    	  
						fileToSign = new File(volumeRoot, "/" + uriPath);
				    }
				
					boolean fileAccepted = false;
					String pdfFileExtension = ".pdf";
					// The check uses uriPath, which after the colon branch is the part after the
					// colon; Locale.ENGLISH makes ".PDF" match in every default locale.
					if(uriPath.toLowerCase(Locale.ENGLISH).endsWith(pdfFileExtension))
				    {
						SignPDF(fileToSign);
						fileAccepted = true;
				    }
					
					if(!fileAccepted)
					{
						Context context = getApplicationContext();
						Toast toastInvalidFileFormat = Toast.makeText(context, "The source file must be a PDF file.", Toast.LENGTH_LONG );
						//Show the toast
						toastInvalidFileFormat.show();                	
					}
	
				}
				break;
			}
			// The superclass is called for every request code, after this class has handled its
			// own.
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception ex)
		{
			// Any exception, such as the one thrown when a Uri with a null path reaches the File
			// constructor, is shown as a toast with its class and message.
			Context context = getApplicationContext();
			Toast toastException = Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG);
			toastException.show();
		}
	}

	
	/**
	 * Uses the highest-priority provider offering RSA, so after execute that is normally the
	 * inserted provider; keySize is passed on unchecked.
	 */
	public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException    
	{
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA"); 
		keyGen.initialize(keySize); 
		KeyPair keyPair = keyGen.genKeyPair();
		return keyPair;
	}
	
}
