/*
 * Robolectric tests that drive MainActivity only through its own views: each test gets a fresh
 * activity from Start.launch, fills the EditTexts, clicks buttons found by their visible text, and
 * hands a chosen Uri back as the result of the chooser the sign button started. When signing
 * succeeds, the .p7s written beside the source file is parsed as CMS signed data. Its first signer
 * is then checked against its embedded certificate, its digest OID and its RSA key size. The
 * failure paths are checked through the shadows of the latest toast and alert dialog.
 */
package com.lorvivo.p7ssigner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Every test file gets these bytes, the .txt one included, so whether a file is refused cannot
	 * depend on its content alone.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%test\n".getBytes();

	private MainActivity activity;

	@Before
	public void launch() throws Exception
	{
		// Launched through the manifest's launcher entry, so the tests start the same activity the
		// app opens.
		activity = (MainActivity) Start.launch();
	}

	private View button(String text)
	{
		ArrayList<View> found = new ArrayList<>();
		// Only the first view with matching text is used; if none matches, get(0) throws
		// IndexOutOfBoundsException.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private void type(int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	// The user fills the fields, presses the sign button and picks the file that the uri names.
	private void pick(Uri uri)
	{
		button("Sign a PDF file").performClick();
		// This takes the chooser intent that the click just started, so a click that starts
		// nothing leaves null here and .intent throws.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The result is delivered to the activity with the request code the chooser was started
		// with.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private File file(String path, byte[] content) throws Exception
	{
		// Files are created under Robolectric's external storage, the root that document ids like
		// primary:Download/a.pdf resolve against; mkdirs creates the nested folder.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private X509CertificateHolder verifiedSigner(CMSSignedData signed, String digestOid) throws Exception
	{
		// Only the first signer and the first certificate matching its id are checked; the digest
		// OID is asserted before the signature is verified with that certificate's public key.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertEquals(digestOid, signer.getDigestAlgOID());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		return certificate;
	}

	private static int keyBits(X509CertificateHolder certificate) throws Exception
	{
		// The key info is parsed as an RSA public key, so a non-RSA key fails here; the modulus
		// bit length is the key size, e.g. 2048.
		return RSAPublicKey.getInstance(certificate.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength();
	}

	private static String latestDialogMessage()
	{
		// Throws if no dialog has been shown, because getLatestAlertDialog then returns null.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void screenOpensWithItsViews()
	{
		assertTrue(activity.findViewById(R.id.editTextCN) instanceof EditText);
		assertTrue(activity.findViewById(R.id.editTextO) instanceof EditText);
		assertTrue(activity.findViewById(R.id.EditTextE) instanceof EditText);
		assertTrue(activity.findViewById(R.id.checkBoxRSA2048) instanceof CheckBox);
		assertTrue(activity.findViewById(R.id.checkBoxCertify) instanceof CheckBox);
	}

	@Test
	public void settingsItemIsConsumed()
	{
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// A true return means the activity consumed the selection.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void aboutShowsItsDialog()
	{
		button("About").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		assertTrue(latestDialogMessage().startsWith("Website: "));
		assertTrue(latestDialogMessage().contains("Spongy Castle: "));
	}

	@Test
	public void publicCalls() throws Exception
	{
		// Only the last extension is removed, so report.v2.pdf gives report.v2, and a name with no
		// dot is returned whole.
		assertEquals("report.v2", activity.GetFileNameWithoutExtension(new File("/sdcard/report.v2.pdf")));
		assertEquals("README", activity.GetFileNameWithoutExtension(new File("/sdcard/README")));
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) activity.generateKeyPair(2048).getPublic()).getModulus().bitLength());
	}

	@Test
	public void signButtonOpensTheChooserOrSaysNoFileManager()
	{
		// With the provider removed first, the assertion after the click shows the click inserts
		// it at the first position.
		Security.removeProvider("SC");
		button("Sign a PDF file").performClick();
		assertEquals("SC", Security.getProviders()[0].getName());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals("Select a PDF file", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("*/*", content.getType());
		assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));

		// With activity checking on, Robolectric finds no activity for the chooser, so the click
		// takes the no-file-manager path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		button("Sign a PDF file").performClick();
		assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pdfFromDocumentsProviderIsSignedWithSha1AndRsa1024() throws Exception
	{
		File pdf = file("Download/a.pdf", PDF);
		// The subject later shows the name without these spaces, so the name is trimmed before
		// use.
		type(R.id.editTextCN, " Alice ");
		type(R.id.editTextO, "Lorvivo");
		pick(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download/a.pdf"));

		// The signature is written next to the source, with .p7s appended to the full file name.
		File p7s = new File(pdf.getPath() + ".p7s");
		assertEquals("The signed file was saved as: " + p7s.getPath(), ShadowToast.getTextOfLatestToast());
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(p7s.toPath()));
		assertArrayEquals(PDF, (byte[]) signed.getSignedContent().getContent());
		X509CertificateHolder certificate = verifiedSigner(signed, "1.3.14.3.2.26");
		assertEquals("CN=Alice,O=Lorvivo", certificate.getSubject().toString());
		// Issuer equals subject, so the certificate is self-signed.
		assertEquals(certificate.getSubject(), certificate.getIssuer());
		// With both boxes left unchecked, the key is 1024 bits.
		assertEquals(1024, keyBits(certificate));
	}

	@Test
	public void documentIdIsResolvedInTheVolumeItNames() throws Exception
	{
		File pdf = file("Download/c.pdf", PDF);
		type(R.id.editTextCN, "Alice");
		// A raw: document id carries an absolute path, which is used as it stands.
		pick(Uri.parse("content://com.android.providers.downloads.documents/document/raw:" + pdf.getPath()));
		assertTrue(new File(pdf.getPath() + ".p7s").exists());

		// An SD card's id is not taken from primary storage, where a file of the same path lies.
		pick(Uri.parse("content://com.android.externalstorage.documents/document/1234-ABCD:Download/c.pdf"));
		// The id before the colon picks the volume, so the missing card file gives an error dialog
		// instead of signing the primary copy.
		assertTrue(latestDialogMessage().contains("/storage/1234-ABCD/Download/c.pdf"));
	}

	@Test
	public void checkedBoxesSignWithSha256AndRsa2048() throws Exception
	{
		// The upper-case extension is still accepted.
		File pdf = file("Documents/b.PDF", PDF);
		type(R.id.editTextCN, "Bob");
		type(R.id.EditTextE, "bob@lorvivo.example");
		((CheckBox) activity.findViewById(R.id.checkBoxRSA2048)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.checkBoxCertify)).setChecked(true);
		pick(Uri.fromFile(pdf));

		X509CertificateHolder certificate = verifiedSigner(new CMSSignedData(Files.readAllBytes(new File(pdf.getPath() + ".p7s").toPath())), "2.16.840.1.101.3.4.2.1");
		// The organisation is left empty and does not appear in the subject; the email follows the
		// name.
		assertEquals("CN=Bob,E=bob@lorvivo.example", certificate.getSubject().toString());
		assertEquals(2048, keyBits(certificate));
	}

	@Test
	public void otherFileIsRefused() throws Exception
	{
		File text = file("Download/notes.txt", PDF);
		type(R.id.editTextCN, "Alice");
		pick(Uri.fromFile(text));

		assertEquals("The source file must be a PDF file.", ShadowToast.getTextOfLatestToast());
		// A refused file produces no output file.
		assertFalse(new File(text.getPath() + ".p7s").exists());
	}

	@Test
	public void emptyNameGivesTheErrorDialog() throws Exception
	{
		File pdf = file("Download/a.pdf", PDF);
		// A name of only spaces counts as empty.
		type(R.id.editTextCN, "  ");
		pick(Uri.fromFile(pdf));

		assertEquals("Error: Your Name field cannot be empty.", latestDialogMessage());
		assertFalse(new File(pdf.getPath() + ".p7s").exists());
		// This error goes only to a dialog; no toast is shown at all.
		assertNull(ShadowToast.getLatestToast());
	}
}
