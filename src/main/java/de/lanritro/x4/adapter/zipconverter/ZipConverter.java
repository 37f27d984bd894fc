/*
 * Zips and unzips data for an integration platform, picking one of four routes per operation from
 * whether the shared config has a sourcePath and a targetPath: the source is a file-system path or
 * the input document, and the target is a file-system path or an in-memory result. In-memory zip
 * results are raw archive bytes with the zip MIME type. In-memory unzip results are an XML tree
 * whose Zip root holds File and Directory elements, with file content in Base64. Failures log, set
 * the Status to error and return a text document with the message. Successful file-system writes
 * return null. init must run before any operation, because Status is only assigned there.
 */
package de.lanritro.x4.adapter.zipconverter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one configuration bean and one Status; every operation reads config fields
 * directly at call time, so the bean must be filled before doZip or doUnzip runs.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Zip Converter", category = "Compression", description = "Manages zip and unzip operations from/to files", configurationBeanClass = ZipConverter.ConfigurationBean.class, version = "1.0.0")
public class ZipConverter implements Adapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZipConverter.class);

	/**
	 * Must equal the allowed value "DEFLATE" of compressionMethod, because only that value makes
	 * getZipFileParameters set a compression level.
	 */
	private static final String DEFLATE_COMPRESSION_METHOD = "DEFLATE";

	private static final String APPLICATION_ZIP_MIME_TYPE = "application/zip";	

	/**
	 * Element and attribute names of the unzip XML: a Zip root whose File or Directory children
	 * carry name, optional size and optional comment.
	 */
	private static final String ZIP_ELEM_NAME = "Zip";
	private static final String COMMENT_ELEM_ATTR = "comment";
	private static final String NAME_ELEM_ATTR = "name";
	private static final String SIZE_ELEM_ATTR = "size";
	
	private static final String FILE_ELEM_NAME = "File";
	private static final String DIRECTORY_ELEM_NAME = "Directory";

	/**
	 * Names temporary files used when an in-memory archive has to sit on disk, because ZipFile
	 * here is opened on a file.
	 */
	private static final String TEMP_FILE_PREFIX = "tempFile-";
	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Shared by every success and error path; it is null until init is called.
	 */
	private Status status;

	/**
	 * Final and returned by getConfigurationBean, so the platform fills this same instance in
	 * place.
	 */
	private final ConfigurationBean config = new ConfigurationBean();

	public void cleanup() throws AdapterException {
	}

	@Override
	public ConfigurationBean getConfigurationBean() {
		return config;
	}

	/**
	 * Only the Status is kept; later calls report into it.
	 */
	public void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException {
		this.status = status;
	}

	/**
	 * Besides checked zip and I/O errors, this also catches RuntimeException, which covers the
	 * wrapped errors from appendEntryToZipOutputStream and the AdapterExecutionException thrown
	 * inside mergeContent's lambda; all are turned into an error document.
	 */
	@AdapterOperation(name = "Zip")
	public X4Document doZip(X4Document input) {

		try {
			return zip(input);
		} catch (ZipException | IOException | RuntimeException e) {
			return setErrorStatusAndDocumentError(e.getMessage());
		}

	}

	/**
	 * Only ZipException and IOException are caught here, so the RuntimeException raised by
	 * processZipFileEntryAndAppendToXML for a bad entry goes to the caller, after status has been
	 * set to error.
	 */
	@AdapterOperation(name = "Unzip")
	public X4Document doUnzip(X4Document input) {

		try {
			return unzip(input);
		} catch (ZipException | IOException e) {
			return setErrorStatusAndDocumentError(e.getMessage());
		}

	}

	/**
	 * Routing table, for example: sourcePath "/data/in" with an empty targetPath goes to
	 * zipFileFromFileSystemToMemory, and both empty goes to zipFileFromMemoryToMemory.
	 * StringUtils.isNotEmpty treats null and "" alike.
	 */
	private X4Document zip(X4Document input) throws IOException, ZipException {

		if (StringUtils.isNotEmpty(config.sourcePath)) {

			final File inputFile = new File(config.sourcePath);

			if (StringUtils.isNotEmpty(config.targetPath)) 
				return zipFileFromFileSystemToFileSystem(inputFile);
			else
				return zipFileFromFileSystemToMemory(inputFile);
		} else {
			if (StringUtils.isNotEmpty(config.targetPath)) {

				return zipFileFromMemoryToFileSystem(input.getAsInputStream());		

			} else {
				// With no source path, inputName becomes the only entry's name inside the archive.
				return zipFileFromMemoryToMemory(input.getAsByteArray(), config.inputName);
			}
		}
	}

	private X4Document zipFileFromFileSystemToMemory(File inputFile) throws IOException, ZipException {

		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			 ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {

			// True when listFiles is null, meaning a plain file or a path that is not a readable
			// directory, or when it is a directory with at least one child. False only for a null
			// file or an empty directory.
			if ((inputFile != null && inputFile.listFiles() == null) || (inputFile != null && inputFile.listFiles() != null && inputFile.listFiles().length > 0)) {

				List<File> inputFiles;

				if (inputFile.listFiles() == null) {
					inputFiles = new ArrayList<>();
					inputFiles.add(inputFile);
				} else
					inputFiles = Arrays.asList(inputFile.listFiles());

				// The parent path is stripped from each entry's path so that names start at the
				// input itself. For example, input /data/in holding /data/in/a.txt yields the
				// entry "in/a.txt".
				String parentPath = inputFile.getParent();

				appendEntriesToZipOutputStream(zipOutputStream, inputFiles, parentPath);

				// finish writes the archive's central directory into the byte buffer; it has to
				// come before toByteArray, or the returned bytes would not be a complete archive.
				zipOutputStream.finish();

				status.setOk();

				return X4DocumentFactory.createX4Document(byteArrayOutputStream.toByteArray(), null,
						APPLICATION_ZIP_MIME_TYPE);
			} else {
				return setErrorStatusAndDocumentError("Input path does not exist or is empty");
			}
		}
	}

	/**
	 * Copies the incoming stream to a temp file because ZipFile reads from a file, then turns
	 * every entry into an element under the Zip root.
	 */
	private X4Document unzipFileFromMemoryToMemory(InputStream inputStream) throws IOException, ZipException {

		Document ret = DocumentFactory.getInstance().createDocument();

		Element root = ret.addElement(ZIP_ELEM_NAME);

		File tempFile = createTempFile();

		try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {

			StreamUtil.streamCopy(inputStream, fileOutputStream);

			final ZipFile zipFile = new ZipFile(tempFile);

			setEncryptionPassword(zipFile);

			List<FileHeader> fileHeaders = zipFile.getFileHeaders();

			// A failure in one entry throws a RuntimeException out of the lambda and stops
			// processing of the remaining entries.
			fileHeaders.forEach(fileHeader -> processZipFileEntryAndAppendToXML(root, zipFile, fileHeader));

		} finally {
			// Runs on success and on failure, so the temp file never outlives the call;
			// deleteOnExit in createTempFile is a second net.
			Files.delete(tempFile.toPath());
		}

		return X4DocumentFactory.createX4Document(ret);
	}

	/**
	 * The password is applied for reading only when encryptedFiles is set; otherwise the archive
	 * is opened without one.
	 */
	private void setEncryptionPassword(final ZipFile zipFile) throws ZipException {

		if (config.encryptedFiles)
			zipFile.setPassword(config.password);
	}

	/**
	 * Appends one File or Directory element, followed by a newline text node so that each entry
	 * sits on its own line in the XML. Checked exceptions are rethrown unchecked because this runs
	 * inside forEach; status is set to error first.
	 */
	private void processZipFileEntryAndAppendToXML(Element root, final ZipFile zipFile, FileHeader fileHeader) {
		try {

			Element file = elementFromZipEntry(fileHeader, zipFile);

			root.add(file);

			root.addText("\n");

		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Cannot Unzip, since the encoding is not known.", e);
			status.setError();
			throw new RuntimeException(e.getMessage(), e);
		} catch (ZipException | IOException e) {
			LOGGER.error("Some Problems during Unzipping", e);
			status.setError();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Checks run in a fixed order: entries that would land outside targetPath, then entries
	 * clashing with existing files, and only then extractAll. Either check can end the call with
	 * an error document before anything is written.
	 */
	private X4Document unzipFileFromFileSystemToFileSystem() throws ZipException {

		final ZipFile zipFile = new ZipFile(config.sourcePath);

		setEncryptionPassword(zipFile);

		List<FileHeader> fileHeaders = zipFile.getFileHeaders();

		List<String> entriesOutsideTarget = getEntriesOutsideTargetPath(fileHeaders);

		if (!entriesOutsideTarget.isEmpty())
			return setErrorStatusAndDocumentError("Entries " + entriesOutsideTarget + " would be extracted outside the destination folder");

		List<String> existingFiles = checkExistingFilesAndOverwriteOrMergeParameters(fileHeaders);

		if (!existingFiles.isEmpty())
			return setErrorStatusAndDocumentError("Files " + existingFiles + " already exist at destination");
		else {
			zipFile.extractAll(config.targetPath);

			status.setOk();

			return null;
		}

	}

	/**
	 * Resolves each entry name against the absolute, normalized target and flags it if the
	 * normalized result leaves the target. For example, target /out with entry "../x" gives /x,
	 * which does not start with /out, so the entry is flagged. Path.startsWith compares whole name
	 * elements, so /outer does not count as inside /out.
	 */
	private List<String> getEntriesOutsideTargetPath(List<FileHeader> fileHeaders) {

		final Path targetDir = Paths.get(config.targetPath).toAbsolutePath().normalize();

		List<String> entriesOutsideTarget = new ArrayList<>();

		for (FileHeader fileHeader : fileHeaders) {
			final String entryName = fileHeader.getFileName();
			boolean outside;
			try {
				outside = !targetDir.resolve(entryName).normalize().startsWith(targetDir);
			} catch (InvalidPathException e) {
				// A name that cannot be turned into a path is also counted as outside, so it
				// blocks extraction instead of being skipped.
				outside = true;
			}
			if (outside)
				entriesOutsideTarget.add(entryName);
		}

		return entriesOutsideTarget;
	}

	/**
	 * Collects the full paths of clashing files. Each clash also passes through
	 * processOverwriteAndMergeParametersWhenDestinationFileExists, which logs and sets status for
	 * that file.
	 */
	private List<String> checkExistingFilesAndOverwriteOrMergeParameters(List<FileHeader> fileHeaders) {

		List<String> existingFiles = new ArrayList<>();

		fileHeaders.forEach(fileHeader -> checkExistingFileAndOverwriteOrMergeParameters(existingFiles, fileHeader));

		return existingFiles;
	}

	/**
	 * Only entries that are not directories and already exist on disk are checked. With overwrite
	 * set and mergeContent not set, the existing file is deleted here, before extraction starts,
	 * so this check changes the disk.
	 */
	private void checkExistingFileAndOverwriteOrMergeParameters(List<String> existingFiles, FileHeader fileHeader) {

		// The path is built by string concatenation, for example targetPath "/out" and entry
		// "a/b.txt" give "/out/a/b.txt".
		final String fullFilePath = config.targetPath + File.separator + fileHeader.getFileName();

		File file = new File(fullFilePath);

		if (file.exists() && !fileHeader.isDirectory()) {

			X4Document document = processOverwriteAndMergeParametersWhenDestinationFileExists(file);

			if (document != null)
				existingFiles.add(fullFilePath);
		}
	}

	/**
	 * Same checks as the file-system-to-file-system route, but on a temp copy of the incoming
	 * stream. The early error returns inside the try still run the finally block, so the temp file
	 * is deleted on every path.
	 */
	private X4Document unzipFileFromMemoryToFileSystem(InputStream inputStream) throws ZipException, IOException {

		File tempFile = createTempFile();

		try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {

			StreamUtil.streamCopy(inputStream, fileOutputStream);

			ZipFile zipFile = new ZipFile(tempFile);

			setEncryptionPassword(zipFile);

			List<FileHeader> fileHeaders = zipFile.getFileHeaders();

			List<String> entriesOutsideTarget = getEntriesOutsideTargetPath(fileHeaders);

			if (!entriesOutsideTarget.isEmpty())
				return setErrorStatusAndDocumentError("Entries " + entriesOutsideTarget + " would be extracted outside the destination folder");

			List<String> existingFiles = checkExistingFilesAndOverwriteOrMergeParameters(fileHeaders);

			if (!existingFiles.isEmpty())
				return setErrorStatusAndDocumentError("Files " + existingFiles + " already exist at destination");

			setEncryptionPassword(zipFile);

			zipFile.extractAll(config.targetPath);
		} finally {
			Files.delete(tempFile.toPath());
		}

		return null;
	}

	/**
	 * Creates the file in the default temporary directory, with a generated name between the
	 * prefix and ".zip".
	 */
	private File createTempFile() throws IOException {
		File tempFile = File.createTempFile(TEMP_FILE_PREFIX, ZIP_EXTENSION);
		tempFile.deleteOnExit();
		return tempFile;
	}

	/**
	 * A directory entry gets only name and optional comment. A file entry also gets size when the
	 * header knows it, where -1 means unknown, and its whole content is read in 2048-byte chunks
	 * into memory and stored as Base64 text. For example, content "abc" becomes "YWJj".
	 */
	private Element elementFromZipEntry(final FileHeader fileHeader, final ZipFile zipFile) throws ZipException, IOException {

		final Element file;
		if (fileHeader.isDirectory())
			file = DocumentFactory.getInstance().createElement(DIRECTORY_ELEM_NAME);
		else {
			file = DocumentFactory.getInstance().createElement(FILE_ELEM_NAME);

			if (fileHeader.getUncompressedSize() != -1)
				file.addAttribute(SIZE_ELEM_ATTR, Long.toString(fileHeader.getUncompressedSize()));

			try (ZipInputStream zipInputStream = zipFile.getInputStream(fileHeader)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte buf[] = new byte[2048];
				int i = 0;
				while ((i = zipInputStream.read(buf)) != -1) {
					baos.write(buf, 0, i);
				}

				final byte[] encoded = Base64.encodeBase64(baos.toByteArray());
				// Base64 output is ASCII only, so decoding it with the platform default charset
				// gives the same text on any ASCII-compatible charset.
				file.addText(new String(encoded));
			}

		}
		file.addAttribute(NAME_ELEM_ATTR, fileHeader.getFileName());
		// The comment is added only if it is not blank after trimming, but it is stored untrimmed.
		if (StringUtils.isNotEmpty(StringUtils.trim(fileHeader.getFileComment())))
			file.addAttribute(COMMENT_ELEM_ATTR, fileHeader.getFileComment());

		return file;

	}

	/**
	 * Same routing table as zip: sourcePath picks the file-system source, and targetPath picks the
	 * file-system target.
	 */
	private X4Document unzip(X4Document input) throws ZipException, IOException {

		if (StringUtils.isNotEmpty(config.sourcePath)) {

			if (StringUtils.isNotEmpty(config.targetPath))
				return unzipFileFromFileSystemToFileSystem();
			else // source filesystem target memory
				return unzipFileFromFileSystemToMemory(new File(config.sourcePath));

		} else { // source memory
			if (StringUtils.isNotEmpty(config.targetPath))
				return unzipFileFromMemoryToFileSystem(input.getAsInputStream());
			else 
				return unzipFileFromMemoryToMemory(input.getAsInputStream());

		}

	}

	/**
	 * Handles an existing destination first: a non-null document from the overwrite/merge rules
	 * ends the call. Otherwise the destination has been deleted, never existed, or merge was
	 * chosen.
	 */
	private X4Document zipFileFromFileSystemToFileSystem(File inputFile) throws IOException, ZipException {

		File destinationFile = new File(config.targetPath);

		if (destinationFile.exists()) {

			X4Document document = processOverwriteAndMergeParametersWhenDestinationFileExists(destinationFile);

			if (document != null)
				return document;
		}

		// Existence is checked again because the overwrite rule may have just deleted the file.
		// Only the merge-only case still finds the file and appends to it.
		if (destinationFile.exists() && config.mergeContent) {
			mergeContent(inputFile);
			return null;
		} else {

			try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
				 ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {

				String parentPath = inputFile.getParent();

				appendEntriesToZipOutputStream(zipOutputStream, getInputFiles(inputFile), parentPath);

				zipOutputStream.finish();

				status.setOk();

				return null;
			} catch (RuntimeException e) {
				Files.delete(destinationFile.toPath());
				throw e;
			}
		}
	}

	/**
	 * Adds each top-level input file or directory child to the archive already at targetPath, each
	 * named by its simple file name. A failure stops the loop with an unchecked
	 * AdapterExecutionException.
	 */
	private void mergeContent(File inputFile) throws ZipException {

		ZipFile zipFile = new ZipFile(config.targetPath);
		getInputFiles(inputFile).forEach(f -> {
			try {
				zipFile.addFile(f, getZipFileParameters(f.getName()));
			} catch (ZipException e) {
				throw new AdapterExecutionException("Can't add file " + f.getName() + " into " + zipFile.getFile().getName());
			}
		});

	}

	/**
	 * A path without a directory listing becomes a one-element list; a directory yields its direct
	 * children in whatever order listFiles returns.
	 */
	private List<File> getInputFiles(File inputFile) {
		List<File> inputFiles;

		if (inputFile.listFiles() == null) {
			inputFiles = new ArrayList<>();
			inputFiles.add(inputFile);
		} else
			inputFiles = Arrays.asList(inputFile.listFiles());
		return inputFiles;
	}

	/**
	 * A null result means the caller may proceed. With overwrite/merge: false/false gives an
	 * error, true/false deletes the destination (or gives an error if deletion fails), true/true
	 * gives an error, and false/true returns null so the caller merges.
	 */
	private X4Document processOverwriteAndMergeParametersWhenDestinationFileExists(File destinationFile) {

		if (!config.overwrite && !config.mergeContent)
			return setErrorStatusAndDocumentError("Destination document already exists");
		else if (config.overwrite && !config.mergeContent) {
			try {
				Files.delete(destinationFile.toPath());
				return null;
			} catch (IOException e) {
				return setErrorStatusAndDocumentError("Destination document already exists and it was not possible to overwrite it");
			}
		} else if (config.overwrite && config.mergeContent)
			return setErrorStatusAndDocumentError("Destination document already exists and it is not allowed to check 'overwrite' and 'mergeContent' options at the same time");

		return null;

	}

	/**
	 * Unlike the other routes, this one catches every exception itself and returns e.toString() as
	 * the error text, so nothing reaches doZip's handler.
	 */
	private X4Document zipFileFromMemoryToFileSystem(InputStream inputStream) {

		try {

			File destinationFile = new File(config.targetPath);

			if (destinationFile.exists()) {

				X4Document document = processOverwriteAndMergeParametersWhenDestinationFileExists(destinationFile);

				if (document != null)
					return document;
			}

			// At this point the destination is absent or was kept for merging, and the stream is
			// added as one entry named by inputName.
			ZipFile zipFile = new ZipFile(config.targetPath);
			final ZipParameters params = getZipFileParameters(config.inputName);

			zipFile.addStream(inputStream, params);

			status.setOk();

			return null;

		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();

			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
		}
	}

	/**
	 * Builds a single-entry archive in memory. putNextEntry gets a null file because the bytes are
	 * written directly, which relies on sourceExternalStream being set in the parameters. Any
	 * exception becomes an error document carrying e.toString().
	 */
	private X4Document zipFileFromMemoryToMemory(byte[] inputByteArray, String fileName) {
		try {

			try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); ZipOutputStream zipOut = new ZipOutputStream(byteArrayOutputStream)) {

				ZipParameters params = getZipFileParameters(fileName);

				zipOut.putNextEntry(null, params);
				zipOut.write(inputByteArray);
				zipOut.closeEntry();
				zipOut.finish();

				status.setOk();

				return X4DocumentFactory.createX4Document(byteArrayOutputStream.toByteArray(), null, APPLICATION_ZIP_MIME_TYPE);
			}

		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();

			return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
		}

	}

	/**
	 * Reads the archive straight from the source path, so no temp file is needed; entries are
	 * handled as in the in-memory route.
	 */
	private X4Document unzipFileFromFileSystemToMemory(File sourceFile) throws ZipException {

		Document ret = DocumentFactory.getInstance().createDocument();

		Element root = ret.addElement(ZIP_ELEM_NAME);

		ZipFile zipFile = new ZipFile(sourceFile);

		setEncryptionPassword(zipFile);

		List<FileHeader> fileHeaders = zipFile.getFileHeaders();

		fileHeaders.forEach(fileHeader -> processZipFileEntryAndAppendToXML(root, zipFile, fileHeader));

		return X4DocumentFactory.createX4Document(ret);
	}

	/**
	 * All entries go into one stream, in list order.
	 */
	private void appendEntriesToZipOutputStream(final ZipOutputStream zipOutputStream, final List<File> inputFiles, String parentPath) {

		inputFiles.forEach(file -> appendEntryToZipOutputStream(zipOutputStream, parentPath, file));
	}

	/**
	 * Directories add no entry of their own; they recurse with the same parentPath, so nested
	 * files keep their path relative to that parent. An empty directory therefore leaves no trace
	 * in the archive.
	 */
	private void appendEntryToZipOutputStream(final ZipOutputStream zipOutputStream, String parentPath, final File file) {

		try {

			if (!file.isDirectory()) {

				final String filePathName = file.getPath().replace(parentPath + File.separator, "");

				ZipParameters params = getZipFileParameters(filePathName);

				zipOutputStream.putNextEntry(null, params);
				zipOutputStream.write(StreamUtil.readToArray(file));
				zipOutputStream.closeEntry();
			} else {
				appendEntriesToZipOutputStream(zipOutputStream, Arrays.asList(file.listFiles()), parentPath);
			}
		} catch (ZipException | IOException e) {
			// Wrapped unchecked because this runs inside forEach; doZip and the file-system
			// route's RuntimeException handler receive it.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Built fresh for each entry. A compression level is set only for DEFLATE, and
	 * sourceExternalStream marks the content as coming from bytes or a stream rather than a file.
	 * Encryption needs encryptedFiles, a non-empty password and a method other than NO_ENCRYPTION.
	 * An empty method falls back to AES, and AES always uses 256-bit strength. For example,
	 * "STANDARD" with a password gives standard encryption and no AES strength.
	 */
	private ZipParameters getZipFileParameters(final String fileName) {

		final ZipParameters params = new ZipParameters();

		// Compression Parameters
		params.setCompressionMethod(decodeCompressionMethod(config.compressionMethod));
		if (DEFLATE_COMPRESSION_METHOD.equals(config.compressionMethod))
			params.setCompressionLevel(decodeCompressionLevel(config.compressionLevel));
		params.setSourceExternalStream(true);

		params.setFileNameInZip(fileName);

		// Encryption Parameters
		if (config.encryptedFiles && validateEncryptationParametersRequired() && !"NO_ENCRYPTION".equals(config.encryptionMethod)) {

			params.setEncryptFiles(true);
			final int encryptionMethod = StringUtils.isNotEmpty(config.encryptionMethod) ? decodeEncryptionMethod(config.encryptionMethod) : Zip4jConstants.ENC_METHOD_AES;
			params.setEncryptionMethod(encryptionMethod);
			if (Zip4jConstants.ENC_METHOD_AES == encryptionMethod)
				params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

			params.setPassword(config.password);
		}
		return params;
	}

	// Maps the configured name to the zip4j encryption method code
	private int decodeEncryptionMethod(String encryptionName) {

		// Switching on a String throws NullPointerException for null; an unknown non-null name
		// falls back to AES.
		switch (encryptionName) {
		case "AES":
			return Zip4jConstants.ENC_METHOD_AES;
		case "NO_ENCRYPTION":
			return Zip4jConstants.ENC_NO_ENCRYPTION;
		case "STANDARD":
			return Zip4jConstants.ENC_METHOD_STANDARD;
		default:
			return Zip4jConstants.ENC_METHOD_AES;

		}

	}

	// Maps the configured name to the zip4j compression method code
	private int decodeCompressionMethod(String compressionMethod) {

		// An unknown non-null name falls back to DEFLATE; a null name throws NullPointerException
		// from the switch.
		switch (compressionMethod) {
		case "DEFLATE":
			return Zip4jConstants.COMP_DEFLATE;
		case "STORE":
			return Zip4jConstants.COMP_STORE;
		default:
			return Zip4jConstants.COMP_DEFLATE;
		}

	}

	// Maps the configured name to the deflate compression level
	private int decodeCompressionLevel(String compressionLevel) {

		// Reached only when the method is DEFLATE; an unknown non-null level falls back to NORMAL.
		switch (compressionLevel) {
		case "FASTEST":
			return Zip4jConstants.DEFLATE_LEVEL_FASTEST;
		case "FAST":
			return Zip4jConstants.DEFLATE_LEVEL_FAST;
		case "NORMAL":
			return Zip4jConstants.DEFLATE_LEVEL_NORMAL;
		case "MAXIMUM":
			return Zip4jConstants.DEFLATE_LEVEL_MAXIMUM;
		case "ULTRA":
			return Zip4jConstants.DEFLATE_LEVEL_ULTRA;

		default:
			return Zip4jConstants.DEFLATE_LEVEL_NORMAL;
		}

	}

	/**
	 * Only checks that a password is present; an empty or null password turns encryption off for
	 * written entries.
	 */
	private boolean validateEncryptationParametersRequired() {
		return StringUtils.isNotEmpty(config.password);
	}

	/**
	 * Logs the message, marks the Status as error and returns the message as UTF-8 text with no
	 * MIME type, which is the common error result of all routes.
	 */
	private X4Document setErrorStatusAndDocumentError(String aMessageError) {
		setErrorStatus(aMessageError);
		return X4DocumentFactory.createX4Document(aMessageError, StandardCharsets.UTF_8.name(), null);
	}

	private void setErrorStatus(String message) {
		LOGGER.error(message);
		status.setError();
	}





	/**
	 * Container for all Parameters
	 *
	 */
	public static class ConfigurationBean {

		/**
		 * Non-empty means the data is read from disk and the input document is not used.
		 */
		@AdapterParameter(displayName = "Source path", dataType = AdapterParameterDataType.STRING, description = "Path to specify the source file/folder location to perform the compress or decompress operation. This path can be a physical location, an X4DB url or an X4Store url. ", optional = true)
		private String sourcePath;

		/**
		 * Non-empty means the result is written to disk and the operation returns null on success;
		 * otherwise the result is returned in memory.
		 */
		@AdapterParameter(displayName = "Target path", dataType = AdapterParameterDataType.STRING, description = "Path to specify the destination file/folder location to perform the compress or decompress operation. This path can be a physical location, an X4DB url or an X4Store url. ", optional = true)
		private String targetPath;

		/**
		 * Used together with mergeContent; setting both is rejected whenever the destination
		 * exists.
		 */
		@AdapterParameter(displayName = "Overwrite", dataType = AdapterParameterDataType.BOOLEAN, description = "Indicates whether to overwrite existing destination files or not", optional = true)
		private boolean overwrite;

		@AdapterParameter(displayName = "Merge content", dataType = AdapterParameterDataType.BOOLEAN, description = "Indicates whether to merge with existing destination files or not", optional = true)
		private boolean mergeContent;

		/**
		 * Used as the entry name for in-memory input; a file-system source names its entries from
		 * paths instead.
		 */
		@AdapterParameter(displayName = "Input name", dataType = AdapterParameterDataType.STRING, description = "Name of the input file/folder provided to the adapter to be compressed or decompressed. Not needed when using sourcePath.", optional = true)
		private String inputName;

		/**
		 * Controls both reading, by setting the password on opened archives, and writing, as one
		 * of the conditions for encrypting entries.
		 */
		@AdapterParameter(displayName = "Encrypted files", dataType = AdapterParameterDataType.BOOLEAN, description = "Indicates whether the file is password protected or not", optional = true)
		private boolean encryptedFiles;

		@AdapterParameter(displayName = "Password", dataType = AdapterParameterDataType.PASSWORD, description = "If encryptedFiles is enabled, defines the password to be used on the operation", optional = true)
		private String password;

		@AdapterParameter(displayName = "Encryption method", dataType = AdapterParameterDataType.ARRAY, description = "If encryptedFiles is enabled, defines the encryption method used", optional = true, defaultValue = "AES")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "No encryption", value = "NO_ENCRYPTION"), @AllowedPropertyValue(displayName = "AES", value = "AES"),
				@AllowedPropertyValue(displayName = "Standard", value = "STANDARD") })
		private String encryptionMethod;

		@AdapterParameter(displayName = "Compression method", dataType = AdapterParameterDataType.ARRAY, description = "Store: data is not compressed, but packed in a single zip file; " +
				"Deflate (default option): zip file will be packed and compressed, according to the level specified in 'compressionLevel' parameter (by default 'NORMAL').", optional = true, defaultValue = "DEFLATE")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "Deflate", value = "DEFLATE"), @AllowedPropertyValue(displayName = "Store", value = "STORE")})
		private String compressionMethod;

		/**
		 * Applied only when compressionMethod is DEFLATE; STORE ignores it.
		 */
		@AdapterParameter(displayName = "Compression level", dataType = AdapterParameterDataType.ARRAY, description = "Fastest: Lowest compression level but higher speed of compression; " +
				"Fast: Low compression level but higher speed of compression; " +
				"Normal: (default option) Optimal balance between compression level/speed; " +
				"Maximum: High compression level with a compromise of speed; " +
				"Ultra: Highest compression level but low speed", optional = true, defaultValue = "NORMAL")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "Fastest", value = "FASTEST"), @AllowedPropertyValue(displayName = "Fast", value = "FAST"),
				@AllowedPropertyValue(displayName = "Normal", value = "NORMAL"), @AllowedPropertyValue(displayName = "Maximum", value = "MAXIMUM"),
				@AllowedPropertyValue(displayName = "Ultra", value = "ULTRA") })
		private String compressionLevel;


		public ConfigurationBean() { }

		public String getSourcePath() {
			return sourcePath;
		}

		public void setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		public String getTargetPath() {
			return targetPath;
		}

		public void setTargetPath(String targetPath) {
			this.targetPath = targetPath;
		}

		public boolean isOverwrite() {
			return overwrite;
		}

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

		public String getInputName() {
			return inputName;
		}

		public void setInputName(String inputName) {
			this.inputName = inputName;
		}

		public boolean isEncryptedFiles() {
			return encryptedFiles;
		}

		public void setEncryptedFiles(boolean encryptedFiles) {
			this.encryptedFiles = encryptedFiles;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getEncryptionMethod() {
			return encryptionMethod;
		}

		public void setEncryptionMethod(String encryptionMethod) {
			this.encryptionMethod = encryptionMethod;
		}

		public String getCompressionLevel() {
			return compressionLevel;
		}

		public void setCompressionLevel(String compressionLevel) {
			this.compressionLevel = compressionLevel;
		}

		public boolean isMergeContent() {
			return mergeContent;
		}

		public void setMergeContent(boolean mergeContent) {
			this.mergeContent = mergeContent;
		}

		public String getCompressionMethod() {
			return compressionMethod;
		}

		public void setCompressionMethod(String compressionMethod) {
			this.compressionMethod = compressionMethod;
		}



	}

}
