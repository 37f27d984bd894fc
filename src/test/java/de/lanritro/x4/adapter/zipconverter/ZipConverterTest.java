/*
 * Tests ZipConverter's Zip and Unzip operations by running them through AdapterHost.run, which
 * fills the adapter's configuration from name=value strings and invokes the operation on an
 * optional input document. The result is a Status plus an output document, and on failure that
 * document holds the error message as text. Before every test, makeFolder builds folder/a.txt and
 * folder/sub/b.txt in a JUnit temporary folder, and the zip helper writes a small archive with
 * known entries. Results are checked by reading archives back with java.util.zip, by decoding the
 * XML listing that Unzip returns, or by reading the extracted files.
 */
package de.lanritro.x4.adapter.zipconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.AdapterHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipConverterTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File folder;

	@Before
	public void makeFolder() throws IOException {
		// The folder is named "folder", so zipping it gives entries prefixed "folder/", as the
		// assertions on entry names expect.
		folder = temp.newFolder("folder");
		write(new File(folder, "a.txt"), "hello");
		write(new File(folder, "sub/b.txt"), "world");
	}

	@Test
	public void zipFolderToZipFile() throws Exception {
		String target = new File(temp.getRoot(), "out.zip").getPath();
		// Only the two files are expected in the listing, so no entry for the sub folder itself is
		// written; entries() sorts the names, so the order inside the archive does not matter.
		assertStatus(true, run("Zip", null, "sourcePath=" + folder, "targetPath=" + target));
		assertEquals(Arrays.asList("folder/a.txt", "folder/sub/b.txt"), entries(new File(target)));

		// Zipping again to the same target without overwrite must fail, and the failure text
		// arrives as the result document.
		AdapterHost.Result exists = run("Zip", null, "sourcePath=" + folder, "targetPath=" + target);
		assertStatus(false, exists);
		assertEquals("Destination document already exists", text(exists.document));

		File other = temp.newFolder("other");
		write(new File(other, "c.txt"), "more");
		// With overwrite=true the archive is replaced as a whole: only other/c.txt remains, and
		// the earlier folder/ entries are gone.
		assertStatus(true, run("Zip", null, "sourcePath=" + other, "targetPath=" + target, "overwrite=true"));
		assertEquals(Collections.singletonList("other/c.txt"), entries(new File(target)));

		// mergeContent=true adds to the existing archive instead of replacing it; a single file as
		// source is stored under its bare name "a.txt", without a folder prefix.
		assertStatus(true, run("Zip", null, "sourcePath=" + folder + "/a.txt", "targetPath=" + target, "mergeContent=true"));
		assertEquals(Arrays.asList("a.txt", "other/c.txt"), entries(new File(target)));

		// overwrite and mergeContent together are refused.
		assertStatus(false, run("Zip", null, "sourcePath=" + folder, "targetPath=" + target, "overwrite=true", "mergeContent=true"));
	}

	@Test
	public void zipFolderToDocument() throws Exception {
		// Without targetPath the archive bytes come back as the output document.
		AdapterHost.Result result = run("Zip", null, "sourcePath=" + folder);
		assertStatus(true, result);
		Map<String, String> contents = unzip(result.document.getAsByteArray());
		assertEquals("hello", contents.get("folder/a.txt"));
		assertEquals("world", contents.get("folder/sub/b.txt"));

		// A folder with nothing in it counts as an error, just like a path that does not exist.
		AdapterHost.Result empty = run("Zip", null, "sourcePath=" + temp.newFolder("empty"));
		assertStatus(false, empty);
		assertEquals("Input path does not exist or is empty", text(empty.document));
	}

	@Test
	public void zipDocumentToZipFile() throws Exception {
		File target = new File(temp.getRoot(), "doc.zip");
		// For a document input, inputName supplies the entry name; when targetPath is given, no
		// output document is returned.
		AdapterHost.Result result = run("Zip", document("hello"), "targetPath=" + target, "inputName=doc.txt");
		assertStatus(true, result);
		assertNull(result.document);
		assertEquals(Collections.singletonMap("doc.txt", "hello"), unzip(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void zipDocumentToDocument() throws Exception {
		AdapterHost.Result result = run("Zip", document("hello"), "inputName=doc.txt");
		assertStatus(true, result);
		assertEquals(Collections.singletonMap("doc.txt", "hello"), unzip(result.document.getAsByteArray()));

		// Without inputName a document cannot be zipped, so this run must fail.
		assertStatus(false, run("Zip", document("hello")));
	}

	@Test
	public void unzipZipFileToFolder() throws Exception {
		// The archive holds a.txt = "x" and sub/b.txt = "old"; it is rewritten with "new" further
		// down to check that overwrite replaces existing files.
		File zip = zip(temp.newFile("in.zip"), "old", null);
		File target = temp.newFolder("target");
		assertStatus(true, run("Unzip", null, "sourcePath=" + zip, "targetPath=" + target));
		assertEquals("old", read(new File(target, "sub/b.txt")));
		assertEquals("x", read(new File(target, "a.txt")));

		// A second extraction into the same folder fails because the files are already there.
		AdapterHost.Result exists = run("Unzip", null, "sourcePath=" + zip, "targetPath=" + target);
		assertStatus(false, exists);
		assertTrue(text(exists.document).endsWith("already exist at destination"));

		zip(zip, "new", null);
		assertStatus(true, run("Unzip", null, "sourcePath=" + zip, "targetPath=" + target, "overwrite=true"));
		assertEquals("new", read(new File(target, "sub/b.txt")));

		// This archive holds one entry, "../x.txt", which would resolve outside the target folder
		// into the temporary root; Unzip must refuse it and must write no x.txt there.
		File outside = temp.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outside))) {
			out.putNextEntry(new ZipEntry("../x.txt"));
		}
		AdapterHost.Result refused = run("Unzip", null, "sourcePath=" + outside, "targetPath=" + temp.newFolder("evil"));
		assertStatus(false, refused);
		assertTrue(text(refused.document).startsWith("Entries [../x.txt] would be extracted outside"));
		assertFalse(new File(temp.getRoot(), "x.txt").exists());
	}

	@Test
	public void unzipDocumentToFolder() throws Exception {
		File target = temp.newFolder("target");
		// The input document carries the raw archive bytes, with no encoding and no MIME type.
		X4Document input = X4DocumentFactory.createX4Document(Files.readAllBytes(zip(temp.newFile("in.zip"), "world", null).toPath()), null, null);
		assertStatus(true, run("Unzip", input, "targetPath=" + target));
		assertEquals("world", read(new File(target, "sub/b.txt")));
	}

	@Test
	public void unzipDocumentToXml() throws Exception {
		X4Document input = X4DocumentFactory.createX4Document(Files.readAllBytes(zip(temp.newFile("in.zip"), "world", null).toPath()), null, null);
		// Without targetPath, Unzip returns an XML listing; xmlContents maps each File name to its
		// decoded text.
		AdapterHost.Result result = run("Unzip", input);
		assertStatus(true, result);
		assertEquals("world", xmlContents(result.document).get("sub/b.txt"));

		// A document that is not an archive must fail.
		assertStatus(false, run("Unzip", document("no zip")));
	}

	@Test
	public void unzipZipFileToXml() throws Exception {
		// a.txt gets the comment "note"; sub/b.txt has none, so the listing must leave out the
		// comment attribute for it.
		File zip = zip(temp.newFile("in.zip"), "world", "note");
		AdapterHost.Result result = run("Unzip", null, "sourcePath=" + zip);
		assertStatus(true, result);
		Document xml = DocumentHelper.parseText(text(result.document));
		// File elements follow the archive order, and size is the uncompressed byte count: "x"
		// gives 1 and "world" gives 5.
		List<Element> files = xml.getRootElement().elements("File");
		assertEquals(2, files.size());
		assertEquals("a.txt", files.get(0).attributeValue("name"));
		assertEquals("1", files.get(0).attributeValue("size"));
		assertEquals("note", files.get(0).attributeValue("comment"));
		assertEquals("sub/b.txt", files.get(1).attributeValue("name"));
		assertEquals("5", files.get(1).attributeValue("size"));
		assertEquals(Base64.encodeBase64String("world".getBytes(StandardCharsets.UTF_8)), files.get(1).getText());
		assertNull(files.get(1).attribute("comment"));
		// The sub/ directory entry is listed as a Directory element rather than as a File.
		Element directory = xml.getRootElement().element("Directory");
		assertEquals("sub/", directory.attributeValue("name"));
		assertNull(directory.attribute("comment"));
	}

	@Test
	public void encryptedZipAndUnzip() throws Exception {
		// Files are zipped with a password and unzipped with the same one; the final run with a
		// different password must fail.
		AdapterHost.Result zipped = run("Zip", null, "sourcePath=" + folder, "encryptedFiles=true", "password=secret");
		assertStatus(true, zipped);

		AdapterHost.Result unzipped = run("Unzip", zipped.document, "encryptedFiles=true", "password=secret");
		assertStatus(true, unzipped);
		assertEquals("hello", xmlContents(unzipped.document).get("folder/a.txt"));

		assertStatus(false, run("Unzip", zipped.document, "encryptedFiles=true", "password=wrong"));
	}

	@Test
	public void storeCompressionWritesStoredEntries() throws Exception {
		File target = new File(temp.getRoot(), "stored.zip");
		// With compressionMethod=STORE the entries are written uncompressed, so ZipFile reports
		// the STORED method.
		assertStatus(true, run("Zip", null, "sourcePath=" + folder, "targetPath=" + target, "compressionMethod=STORE"));
		try (ZipFile zipFile = new ZipFile(target)) {
			ZipEntry entry = zipFile.getEntry("folder/a.txt");
			assertEquals(ZipEntry.STORED, entry.getMethod());
			assertEquals("hello", new String(readAll(zipFile.getInputStream(entry)), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Each parameter is split at its first '=', so a value may itself contain '='. A string with
	 * no '=' throws StringIndexOutOfBoundsException here. A repeated key keeps its last value, and
	 * AdapterHost rejects any name the configuration does not declare.
	 */
	private AdapterHost.Result run(String operation, X4Document input, String... parameters) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (String parameter : parameters)
			map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
		return AdapterHost.run(new ZipConverter(), operation, map, input);
	}

	/**
	 * Only the status is compared; on failure the document content is checked separately where it
	 * matters.
	 */
	private static void assertStatus(boolean ok, AdapterHost.Result result) {
		assertEquals(ok, result.status.isOk());
	}

	// a.txt ("x", with the comment given), a folder entry sub/ and sub/b.txt holding the content
	private static File zip(File file, String content, String comment) throws IOException {
		// The given file is overwritten and then returned, so the same archive path can be
		// refilled with new content.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			ZipEntry a = new ZipEntry("a.txt");
			a.setComment(comment);
			out.putNextEntry(a);
			out.write('x');
			// A name ending in '/' with no data makes a directory entry, which Unzip lists as a
			// Directory element.
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/b.txt"));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * The names are sorted so that comparisons against fixed lists do not depend on entry order.
	 */
	private static List<String> entries(File zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(entry -> names.add(entry.getName()));
		}
		Collections.sort(names);
		return names;
	}

	private static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> contents = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAll stops at the end of the current entry, because ZipInputStream reads -1
			// there; each entry's bytes are therefore read separately.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				contents.put(entry.getName(), new String(readAll(in), StandardCharsets.UTF_8));
		}
		return contents;
	}

	/**
	 * Only File elements are read; Directory elements carry no content and are skipped.
	 */
	private static Map<String, String> xmlContents(X4Document xml) throws Exception {
		Map<String, String> contents = new HashMap<>();
		for (Element file : DocumentHelper.parseText(text(xml)).getRootElement().elements("File"))
			contents.put(file.attributeValue("name"), new String(Base64.decodeBase64(file.getText()), StandardCharsets.UTF_8));
		return contents;
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.streamCopy(in, out);
		return out.toByteArray();
	}

	private static X4Document document(String text) {
		// The text is stored as UTF-8 bytes, which the text helper decodes again the same way.
		return X4DocumentFactory.createX4Document(text, StandardCharsets.UTF_8.name(), null);
	}

	private static String text(X4Document document) {
		return new String(document.getAsByteArray(), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws IOException {
		// mkdirs creates the sub folder that sub/b.txt needs.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
