/*
 * Provides script-callable codecs (Base32, Base64 and URL encoding), digests and HMACs, AES in CBC
 * mode with either a padded key or a PBKDF2-derived key, and JWS signing and JWE encryption with
 * named key pairs. The static helpers work only on their arguments. The instance methods use the
 * injected ExternalInterface for file content, digests, size limits and key pairs, and the
 * ClientInterface for the admin scope used when a file is loaded. The AES encoders write any salt
 * and generated IV ahead of the ciphertext, and the matching decoders slice them back out at fixed
 * 16-byte offsets in the same order. Most failures are reported through ExecutionException or
 * ErrorConstants.fileError with a message key.
 */
package com.zoho.deluge.execute;

import com.adventnet.workengine.message.ClientInterface;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.zoho.conf.Configuration;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.encryption.KeyPair;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.ExternalInterface;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public class CypherFunctions {

	/**
	 * Gives the instance methods file content, digest helpers, built-in limits and named key
	 * pairs; the constructor sets it.
	 */
	private ExternalInterface external = null;
	/**
	 * Supplies the admin user ID that is passed as the scope when a URL is resolved to file
	 * content.
	 */
	private ClientInterface clientinterface = null;
	private static final Logger LOGGER = Logger.getLogger(CypherFunctions.class.getName());
	public EvalExpression evalExpr = null;

	/**
	 * AES key lengths in bytes. They are multiplied by 8 where PBKDF2 expects bits, so 32 gives
	 * 256 and 16 gives 128.
	 */
	private static final int KEY_SIZE_256 = 32;
	private static final int KEY_SIZE_128 = 16;
	private static final String AES_ENCRYPTION_ALG = "AES/CBC/PKCS7Padding";
	/**
	 * Default cap on text length for the password-derived AES paths, 500 * 1024 = 512000
	 * characters, used when the configured key-size property is absent.
	 */
	private static final Integer KEY_SIZE_AES = (500 * 1024);

	/**
	 * Lower-case charset names matched by the Base32 and Base64 switches after the caller's value
	 * is lower-cased, so "UTF-8" and "utf-8" select the same charset.
	 */
	private static final String UTF_16BE = "utf-16be";
	private static final String UTF_16LE = "utf-16le";
	private static final String UTF_8 = "utf-8";
	/**
	 * Accepted only by the decoders, which then return the decoded bytes as a string of bits
	 * instead of text.
	 */
	private static final String BINARY = "binary";

	
	
	static {
		// Registers the Bouncy Castle provider once, when the class loads, so that transformation
		// names such as AES/CBC/PKCS7Padding can be resolved; Security.addProvider ignores a
		// provider that is already installed under the same name.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	 
	/**
	 * Both collaborators are needed by the instance methods that load files, hash through the
	 * external interface or look up key pairs; the static helpers never touch them.
	 */
	public CypherFunctions(ExternalInterface external, ClientInterface clientinterface) {
		this.external = external;
		this.clientinterface = clientinterface;
	}

	private ExternalInterface getExternal() {

		return external;
	}

	/**
	 * Treats the argument first as a file reference. The file source resolves it within the admin
	 * scope, applying its size restriction, and the raw file bytes are Base32-encoded. If the
	 * lookup reports failure or the map has no "filecontent", the argument itself is encoded as
	 * UTF-8 text through the two-argument overload.
	 */
	public String encryption_base32encode(String url)

	{
		Map<String, Object> fileDetails = null;
		byte[] bytes = null;
		String adminscope = clientinterface.getAdminZUID().toString();
		DelugeFileSource delugeDataSource = getExternal().getDelugeFileSource();
		fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(url, adminscope);
		if (delugeDataSource.isFailureStatus(fileDetails)) {
			LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
		} else {
			bytes = (byte[]) fileDetails.get("filecontent");
		}
		Base32 encoder = new Base32();
		// bytes is still null either after a failed lookup or when the content entry is missing,
		// and both cases fall back to text encoding.
		if (bytes == null) {
			return encryption_base32encode(url, UTF_8);
		}
		return encoder.encodeToString(bytes).replace("\n", "");
	}

	/**
	 * Encodes the text's bytes in the chosen charset; only utf-8, utf-16le and utf-16be are
	 * accepted, in any letter case. Example: "AB" in utf-16be is the four bytes 00 41 00 42, which
	 * Base32 turns into eight characters, the last being one '=' pad.
	 */
	public static String encryption_base32encode(String url, String utf) {
		try {
			Base32 base = new Base32();
			// A null encoding name throws NullPointerException here, and the generic catch reports
			// it as a base32 encode error.
			utf = utf.toLowerCase();
			Charset charset;
			switch (utf) {
			case UTF_8:
				charset = StandardCharsets.UTF_8;
				break;
			case UTF_16LE:
				charset = StandardCharsets.UTF_16LE;
				break;
			case UTF_16BE:
				charset = StandardCharsets.UTF_16BE;
				break;
			default:
				// Thrown inside the try so that the ExecutionException catch below reports it with
				// the unexpectedValue cause and this message.
				throw ExecutionException.getInstance(102, "unexpectedValue", "baseEncryptionError",new String[]{utf,"encode","encoding"},-1);
			}
			byte[] bytes = url.getBytes(charset);
			return base.encodeAsString(bytes).replace("\n", "");
		} 
		catch(ExecutionException eex) {
		ErrorConstants.fileError(102, "unexpectedValue", eex.getMessage(), -1);
		}
		catch(Exception e) {
			ErrorConstants.fileError(102,"integrationExcep","base32encodeError",-1);
		}
		return null;
	}

	public static String encryption_base32decode(String url) {
		return encryption_base32decode(url, UTF_8);
	}

	/**
	 * Decodes Base32 and reads the bytes in the named charset; "text" is an alias for utf-8, and
	 * "binary" returns bits. Example: "AE======" decodes to the single byte 0x01, which yields
	 * "1", because BigInteger drops leading zero bits, so binary output is not padded to a
	 * multiple of eight.
	 */
	public static String encryption_base32decode(String url, String utf) {
		try {
			Base32 base = new Base32();
			utf = utf.toLowerCase();
			Charset charset;
			switch (utf) {
			case UTF_8:
			case "text":
				charset = StandardCharsets.UTF_8;
				break;
			case UTF_16LE:
				charset = StandardCharsets.UTF_16LE;
				break;
			case UTF_16BE:
				charset = StandardCharsets.UTF_16BE;
				break;
			case BINARY:
				// Passing signum 1 keeps bytes with the high bit set positive, so 0xFF gives
				// "11111111" rather than a negative number.
				return new BigInteger(1, base.decode(url)).toString(2);
			default:
				throw ExecutionException.getInstance(102, "unexpectedValue", "baseEncryptionError",new String[]{utf,"decode","decoding"},-1);
			}
			byte[] bytes = base.decode(url);
			return new String(bytes, charset);
		} 
		catch(ExecutionException eex) {
			// Unlike the encoder, this passes on the exception's own cause key.
			ErrorConstants.fileError(102, eex.getCauseKey(), eex.getMessage(), -1); 
		}
		
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in decoding", new String[] { e.getMessage() });
			ErrorConstants.fileError(102,"integrationExcep","base32decodeError",-1);
		}
		return null;
	}

	/**
	 * Same file-first behaviour as the Base32 file variant, but using the standard java.util
	 * Base64 alphabet with padding.
	 */
	public String encryption_base64encode(String url)

	{

		Map<String, Object> fileDetails = null;
		byte[] bytes = null;
		String adminscope = clientinterface.getAdminZUID().toString();
		DelugeFileSource delugeDataSource = getExternal().getDelugeFileSource();
		fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(url, adminscope);
		if (delugeDataSource.isFailureStatus(fileDetails)) {
			LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
		} else {
			bytes = (byte[]) fileDetails.get("filecontent");
		}
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		if (bytes == null) {
			return encryption_base64encode(url, UTF_8);
		}

		return encoder.encodeToString(bytes).replace("\n", "");
	}

	// Encodes the text using the given character encoding.
	public static String encryption_base64encode(String url, String utf) {
		try {
			java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
			utf = utf.toLowerCase();
			Charset charset;
			switch (utf) {
			case UTF_8:
				charset = StandardCharsets.UTF_8;
				break;
			case UTF_16BE:
				charset = StandardCharsets.UTF_16BE;
				break;
			case UTF_16LE:
				charset = StandardCharsets.UTF_16LE;
				break;
			default:
				// Names outside the three charsets, including "binary", are rejected for encoding;
				// bit-string output exists only in the decoders.
				throw ExecutionException.getInstance(102, "unexpectedValue", "baseEncryptionError",new String[]{utf,"encode","encoding"},-1);
			}
			return encoder.encodeToString(url.getBytes(charset)).replace("\n", "");
		}
		catch (ExecutionException ex) {
			ErrorConstants.fileError(102, "unexpectedValue", ex.getMessage(), -1);
		}
		catch(Exception e) {
			ErrorConstants.fileError(102,"integrationExcep","base64decodeError",-1);
		}
		return null;

	}

	public String encryption_base64decode(String url) {
		return encryption_base64decode(url, UTF_8);
	}

	// Decodes the text into the given character encoding or a binary string.
	public String encryption_base64decode(String url, String utf) {
		try {
			// The basic decoder rejects the URL-safe characters '-' and '_' and any line break
			// with IllegalArgumentException, which the generic catch reports as a decode error.
			java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
			utf = utf.toLowerCase();
			Charset charset;
			switch (utf) {
			case UTF_8:
			case "text":
				charset = StandardCharsets.UTF_8;
				break;
			case UTF_16BE:
				charset = StandardCharsets.UTF_16BE;
				break;
			case UTF_16LE:
				charset = StandardCharsets.UTF_16LE;
				break;
			case BINARY:
				// Example: "AQ==" decodes to the byte 0x01 and yields "1"; leading zero bits are
				// dropped as in the Base32 decoder.
				return new BigInteger(1, decoder.decode(url)).toString(2);
			default:
				throw ExecutionException.getInstance(102, "unexpectedValue", "baseEncryptionError",new String[]{utf,"decode","decoding"},-1);
			}
			// Byte sequences that are invalid in the charset are replaced with the replacement
			// character rather than rejected.
			return new String(decoder.decode(url), charset);
		} 
		catch(ExecutionException eex) {
			ErrorConstants.fileError(102,eex.getCauseKey(),eex.getMessage(),-1);
		}		
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error in decoding", new String[] { ex.getMessage() });
			ErrorConstants.fileError(102,"integrationExcep","base64decodeError",-1);
		}
		return null;
	}

	/**
	 * Encodes the file's whole content in one call, with no size check.
	 */
	public static String encryption_base64encode(File file) {
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		return encoder.encodeToString(file.getContentByteArray()).replace("\n", "");
	}


	/**
	 * Decodes Base64 text into a new File named fileName. The DL_FILE_SIZE_LIMIT entry from the
	 * external built-in limitations is passed to the File constructor as its limit. Casting that
	 * map value to int means it must hold an Integer; otherwise the ClassCastException lands in
	 * the generic catch.
	 */
	public File encryption_base64decodetofile(String url,String fileName) throws Exception{
		try{
			java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
			byte[] first = decoder.decode(url);
			File retFile = new File(fileName, first, (int) getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT"));
			return retFile;
		}
		catch(ExecutionException eex) {
			LOGGER.log(Level.SEVERE,"::File size exceeded limit ");
			ErrorUtil.fileError(eex);
		}		
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing base64decodetofile",ex);
			ErrorConstants.fileError(102,"integrationExcep","base64decodeError",-1);
		}
		return null;		
	}

	/**
	 * Percent-encodes as UTF-8. URLEncoder emits '+' for a space, which is rewritten to %20, while
	 * a literal '+' in the input has already become %2B and is left alone. Example: "a b+c"
	 * becomes "a%20b%2Bc". UTF-8 is a charset every Java platform must support.
	 */
	public static String encryption_urlencode(String url) {

		try {
			return URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}

	}

	/**
	 * Reverses percent-encoding as UTF-8, and '+' decodes to a space. A malformed escape such as
	 * "%zz" throws IllegalArgumentException, which this method does not catch.
	 */
	public static String encryption_urldecode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			ErrorConstants.fileError(102,"integrationExcep",ex.getMessage(),-1);
		}
		return null;

	}

	public String encryption_sha512(String url) throws Exception {
		return getExternal().sha512(url);
	}

	/**
	 * Accepts "hex" or "binary" in any letter case. Hex returns the external digest unchanged.
	 * Binary parses that digest as hexadecimal and left-pads the bits to 256, because BigInteger
	 * drops leading zeros. Example: a digest starting "0f" loses four leading zero bits, giving
	 * 252 bits before padding.
	 */
	public String encryption_sha256(String url, String outputType) throws Exception {
		if (!outputType.toLowerCase().equals("hex") && !outputType.toLowerCase().equals("binary")) {
			ErrorConstants.fileError(129, "unexpectedValue", "invalidOutputTypesha256",
					new String[] { "hex" }, -1);
		}
		if (outputType.toLowerCase().equals("hex"))
			return encryption_sha256(url);
		else {				
			// Binary output is produced only for input shorter than 1024 * 1024 = 1048576
			// characters; longer text is reported as keySizeExceeds.
			if (url.length() < (1024 * 1024)) {
				String sha256Bin = StringUtils.leftPad(hexToBin(encryption_sha256(url)), 256, "0");
				return sha256Bin;
			} else {
				ErrorConstants.fileError(130,"unexpectedValue", "keySizeExceeds", -1);
				return null;
			}
		}
	}


	/**
	 * Parses a hexadecimal string and prints it in base 2 without leading zeros, so "0a" gives
	 * "1010"; input that is not hex throws NumberFormatException.
	 */
	public static String hexToBin(String evalExpr) {
		return new BigInteger(evalExpr, 16).toString(2);
	}

	public String encryption_sha256(String url) throws Exception {
		return getExternal().sha256(url);
	}

	/**
	 * Passes no IV and no iteration count, so a random IV is generated and stored in the output,
	 * and the key is padded or cut to 32 bytes.
	 */
	public static String encryption_aesencode(String key, String textToEncrypt) throws Exception {
		return encryption_aesencode(key, textToEncrypt, null);
	}

	public static String encryption_aesencode(String key, String textToEncrypt, String iv) throws Exception {
		return encryption_aesencode(key, textToEncrypt, iv, null);
	}

	// Output is base64 of [salt when derived from password][iv when not supplied][ciphertext].
	public static String encryption_aesencode(String key, String textToEncrypt, String iv, Long iteration)
			throws Exception {
		// With no IV and a non-null iteration count, the key is derived by PBKDF2 from the
		// password and a fresh 16-byte salt. Otherwise the password bytes become the key directly,
		// and any iteration count is ignored. Example: key "abc", no IV, count 100 and text
		// "hello" give 16 salt + 16 IV + 16 ciphertext bytes (five bytes padded to one block), 48
		// bytes or 64 Base64 characters.
		try {
			SecretKeySpec skeySpec = null;
			byte[] salt = null;
			// A supplied IV is taken as its bytes in the platform default charset and must come to
			// exactly 16 bytes for CBC; otherwise cipher init fails and is rethrown as
			// encryptionError.
			byte[] ivbytes = (iv != null) ? iv.getBytes() : getRandomBytes(16);
			long aesKeySize = Configuration.getLong("com.zoho.dre.encryption.key.size", KEY_SIZE_AES);
			if (iv == null && iteration != null) {
				// On the derived-key path only, the cap is compared with the plaintext's character
				// count.
				if (textToEncrypt.length() > aesKeySize) {
					ErrorConstants.fileError(130, "unexpectedValue", "keySizeExceedsAes",
							new String[] { String.valueOf(aesKeySize) }, -1);
				}
				// Counts above 200 are refused. Zero or negative counts pass this check, but
				// PBEKeySpec rejects them and they surface as encryptionError.
				if (iteration <= 200) {
					salt = getRandomBytes(16);
					skeySpec = (SecretKeySpec) generateKeyFromPassword(key, salt, iteration, KEY_SIZE_256 * 8);
				} else {
					ErrorConstants.fileError(130, "iterationLimitError", "iterationLimitError",
							-1);
				}
			} else {
				skeySpec = setKey(key, KEY_SIZE_256);
			}
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivbytes));
			byte[] cipherText = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The order salt, IV, ciphertext is what the decoder relies on when it slices at
			// offsets 16 and 32.
			if (salt != null) {
				outputStream.write(salt);
			}
			// A caller-supplied IV is not written out, so the same IV must be passed again to
			// decode.
			if (iv == null) {
				outputStream.write(ivbytes);
			}
			outputStream.write(cipherText);
			byte[] finalData = outputStream.toByteArray();
			return DatatypeConverter.printBase64Binary(finalData);
		} catch (ExecutionException e) {
			throw e;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while executing aesencode",e);
			throw ExecutionException.getInstance(122,"encryptionError",e.getMessage(),-1);
		}
	}

	/**
	 * Expects output of the two-argument encoder: a 16-byte IV prefix followed by the ciphertext.
	 */
	public static String encryption_aesdecode(String key, String textToDecrypt) throws Exception {
		return encryption_aesdecode(key, textToDecrypt, null);
	}

	public static String encryption_aesdecode(String key, String textToDecrypt, String iv) throws Exception {
		return encryption_aesdecode(key, textToDecrypt, iv, null);
	}

	public static String encryption_aesdecode(String key, String textToDecrypt, String iv, Long iteration)
			throws Exception {
		// Mirrors the encoder's layout. With no IV and a count, bytes 0–15 are salt, 16–31 the IV
		// and the rest ciphertext. With no IV and no count, bytes 0–15 are the IV. With an IV, all
		// decoded bytes are ciphertext. A key, IV or count that differs from the encode call
		// usually fails the padding check and is rethrown as decryptionError.
		try {
			SecretKeySpec skeySpec = null;
			byte[] saltBytes = null;
			byte[] ivbytes = null;
			byte[] cipherText = null;
			byte[] encryptedData = DatatypeConverter.parseBase64Binary(textToDecrypt);
			long aesKeySize = Configuration.getLong("com.zoho.dre.encryption.key.size", KEY_SIZE_AES);
			if (iv == null && iteration != null) {
				// Unlike the encoder, here the limit is measured on the Base64 text, not on the
				// plaintext.
				if (textToDecrypt.length() > aesKeySize) {
					ErrorConstants.fileError(130, "unexpectedValue", "keySizeExceedsAes",
							new String[] { String.valueOf(aesKeySize) }, -1);
				}
				if (iteration <= 200) {
					// With fewer than 32 decoded bytes, one of these copyOfRange calls throws, and
					// the exception is reported as decryptionError.
					saltBytes = Arrays.copyOfRange(encryptedData, 0, 16);
					ivbytes = Arrays.copyOfRange(encryptedData, 16, 32);
					cipherText = Arrays.copyOfRange(encryptedData, 32, encryptedData.length);
					skeySpec = (SecretKeySpec) generateKeyFromPassword(key, saltBytes, iteration, KEY_SIZE_256 * 8);
				} else {
					ErrorConstants.fileError(130, "iterationLimitError", "iterationLimitError",
							-1);
				}

			} else {
				ivbytes = (iv != null) ? iv.getBytes() : Arrays.copyOfRange(encryptedData, 0, 16);
				cipherText = (iv != null) ? encryptedData
						: Arrays.copyOfRange(encryptedData, 16, encryptedData.length);
				skeySpec = setKey(key, KEY_SIZE_256);
			}
			IvParameterSpec iv_specs = new IvParameterSpec(ivbytes);
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_specs);
			byte[] plainTextBytes = cipher.doFinal(cipherText);
			// Read as UTF-8, matching the encoding the encoder applied to the plaintext.
			return new String(plainTextBytes, StandardCharsets.UTF_8);
		} catch (ExecutionException e) {
			throw e;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while executing aesdecode",e);
			throw ExecutionException.getInstance(122,"decryptionError",e.getMessage(),-1);
		}
	}

	/**
	 * Returns the raw HMAC-SHA1 as standard Base64, 28 characters for the 20-byte MAC.
	 */
	public static String encryption_hmacsha1(String key, String plainText) {
		return new String(Base64.getEncoder().encode(hmacSHA(key, plainText, "HmacSHA1"))).trim();
	}

	/**
	 * Accepts only "hex" or "base64" in any letter case; hex output is lower-case, 40 characters.
	 */
	public static String encryption_hmacsha1(String key, String plainText, String outputType) {
		if (!outputType.toLowerCase().equals("hex") && !outputType.toLowerCase().equals("base64")) {
			ErrorConstants.fileError(122, "unexpectedValue", "invalidOutputType",
					new String[] { "hex" }, -1);
		}
		if (outputType.toLowerCase().equals("base64")) {
			return encryption_hmacsha1(key, plainText);
		} else {
			return Hex.encodeHexString(hmacSHA(key, plainText, "HmacSHA1"));
		}
	}

	public static String encryption_hmacsha256(String key, String plainText) {
		return new String(Base64.getEncoder().encode(hmacSHA(key, plainText, "HmacSHA256"))).trim();
	}

	/**
	 * The binary mode left-pads to 256 bits, since the 32-byte MAC loses leading zero bits in
	 * BigInteger. Example: a MAC whose first byte is 0x05 yields only 251 bits before padding.
	 */
	public static String encryption_hmacsha256(String key, String plainText, String outputType) {
		if (!outputType.toLowerCase().equals("hex") && !outputType.toLowerCase().equals("binary")
				&& !outputType.toLowerCase().equals("base64")) {
			ErrorConstants.fileError(122, "unexpectedValue", "invalidOutputType",
					new String[] { outputType }, -1);
		}
		if (outputType.toLowerCase().equals("base64")) {
			return encryption_hmacsha256(key, plainText);
		} else if (outputType.toLowerCase().equals("hex")) {
			return Hex.encodeHexString(hmacSHA(key, plainText, "HmacSHA256"));
		} else {
			return StringUtils.leftPad(new BigInteger(1, hmacSHA(key, plainText, "HmacSHA256")).toString(2), 256, "0");
		}

	}

	public static String encryption_hmacsha512(String key, String plainText) {
		return new String(Base64.getEncoder().encode(hmacSHA(key, plainText, "HmacSHA512"))).trim();
	}

	/**
	 * As the SHA-256 variant, but the 64-byte MAC pads to 512 bits in binary mode and gives 128
	 * hex characters.
	 */
	public static String encryption_hmacsha512(String key, String plainText, String outputType) {
		if (!outputType.toLowerCase().equals("hex") && !outputType.toLowerCase().equals("binary")
				&& !outputType.toLowerCase().equals("base64")) {
			ErrorConstants.fileError(122, "unexpectedValue", "invalidOutputType",
					new String[] { outputType }, -1);
		}
		if (outputType.toLowerCase().equals("base64")) {
			return encryption_hmacsha512(key, plainText);
		} else if (outputType.toLowerCase().equals("hex")) {
			return Hex.encodeHexString(hmacSHA(key, plainText, "HmacSHA512"));
		} else {
			return StringUtils.leftPad(new BigInteger(1, hmacSHA(key, plainText, "HmacSHA512")).toString(2), 512, "0");
		}

	}

	/**
	 * Computes the raw MAC for the named JCE algorithm. Both key and text are converted with the
	 * platform default charset, so non-ASCII input can differ between hosts.
	 */
	private static byte[] hmacSHA(String key, String plainText, String type) {
		try {
			javax.crypto.SecretKey secretKey = null;

			byte[] keyBytes = key.getBytes();
			secretKey = new SecretKeySpec(keyBytes, type);

			javax.crypto.Mac mac = javax.crypto.Mac.getInstance(type);
			mac.init(secretKey);

			byte[] text = plainText.getBytes();

			return mac.doFinal(text);

		} catch (Exception e) {
			ErrorConstants.fileError(122, "encryptionError", "errorOnEncryption", -1);
		}
		return null;
	}

	// Pads or truncates the UTF-8 key bytes to the requested length.
	private static SecretKeySpec setKey(String myKey, int byteCount) {
		try {
			// Example: "secret" is 6 bytes, so 26 zero bytes are appended to reach 32, while a
			// 40-byte key keeps only its first 32 bytes; multi-byte characters count by their
			// encoded bytes.
			byte[] key = myKey.getBytes("UTF-8");
			key = Arrays.copyOf(key, byteCount);
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			return secretKey;
		} catch(Exception e) {
			throw ExecutionException.getInstance(122,"keyGeneration","keyGenerationError",-1);
		}

	}

	/**
	 * Hashes the UTF-8 bytes with the digest object from the external interface and returns its
	 * Base16 form; reset clears any state left in that object before hashing.
	 */
	public String encryption_md5(String key) throws Exception {
		try {
			byte[] p = key.getBytes("UTF-8");
			java.security.MessageDigest md = getExternal().MD();
			md.reset();
			md.update(p);
			byte[] digest = md.digest();
			return getExternal().BASE16_ENCODE(digest);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing MD5 algorithm ::: {0} ", e.getMessage());
		}
		return key;
	}

	public String encryption_sha1(String key) throws Exception {

		return getExternal().sha1(key);

	}

	/**
	 * The 128-bit variants behave like the 256-bit ones, except that the key is 16 bytes: padded
	 * or cut by setKey, or derived as 128 bits by PBKDF2.
	 */
	public static String encryption_aesencode128(String key, String textToEncrypt) throws Exception {
		return encryption_aesencode128(key, textToEncrypt, null);
	}

	public static String encryption_aesencode128(String key, String textToEncrypt, String iv) throws Exception {
		return encryption_aesencode128(key, textToEncrypt, iv, null);
	}

	public static String encryption_aesencode128(String key, String textToEncrypt, String iv, Long iteration)
			throws Exception {
		// Example: key "abc" with no IV becomes "abc" plus 13 zero bytes. The output layout is
		// still salt, IV, ciphertext, so it is 16 bytes longer when a count is given.
		try {
			SecretKeySpec skeySpec = null;
			byte[] salt = null;
			byte[] ivbytes = (iv != null) ? iv.getBytes() : getRandomBytes(16);
			long aesKeySize = Configuration.getLong("com.zoho.dre.encryption.key.size", KEY_SIZE_AES);
			if (iv == null && iteration != null) {
				if (textToEncrypt.length() > aesKeySize) {
					ErrorConstants.fileError(130, "unexpectedValue", "keySizeExceedsAes",
							new String[] { String.valueOf(aesKeySize) }, -1);
				}
				if (iteration <= 200) {
					salt = getRandomBytes(16);
					skeySpec = (SecretKeySpec) generateKeyFromPassword(key, salt, iteration, KEY_SIZE_128 * 8);
				} else {
					ErrorConstants.fileError(130, "iterationLimitError", "iterationLimitError",
							-1);
				}
			} else {
				skeySpec = setKey(key, KEY_SIZE_128);
			}
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivbytes));
			byte[] cipherText = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if (salt != null) {
				outputStream.write(salt);
			}
			if (iv == null) {
				outputStream.write(ivbytes);
			}
			outputStream.write(cipherText);
			byte[] finalData = outputStream.toByteArray();
			return DatatypeConverter.printBase64Binary(finalData);
			 
		} catch (ExecutionException ex) {
		    throw ex;
		} catch (Exception ex) {
		    LOGGER.log(Level.SEVERE, "Error while executing aesencode128", ex);
			throw ExecutionException.getInstance(122, "encryptionError", ex.getMessage(), -1);
		}

	}

	
	public static String encryption_aesdecode128(String key, String textToDecrypt) throws Exception {
	    return encryption_aesdecode128(key, textToDecrypt, null);
	}

	public static String encryption_aesdecode128(String key, String textToDecrypt, String iv) throws Exception {
	    return encryption_aesdecode128(key, textToDecrypt, iv, null);
	}
		
	public static String encryption_aesdecode128(String key, String textToDecrypt, String iv, Long iteration)
	        throws Exception {
	    try {
	    	SecretKeySpec skeySpec = null;
			byte[] saltBytes = null;
			byte[] ivBytes = null;
			byte[] cipherText = null;
	    	byte[] encryptedData = DatatypeConverter.parseBase64Binary(textToDecrypt);
	    	long aesKeySize = Configuration.getLong("com.zoho.dre.encryption.key.size", KEY_SIZE_AES);
	    	if (iv == null && iteration != null) {
			    if (textToDecrypt.length() > aesKeySize) {
			        ErrorConstants.fileError(130, "unexpectedValue", "keySizeExceedsAes",
			                new String[] { String.valueOf(aesKeySize) }, -1);
			    }
				if (iteration <= 200) {
			    	// KEY_SIZE_128 also serves as the 16-byte salt and IV length, so the offsets
			    	// are 0, 16 and 32, as in the 256-bit decoder.
			    	saltBytes = Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);
					ivBytes = Arrays.copyOfRange(encryptedData, KEY_SIZE_128, KEY_SIZE_128 * 2);
					cipherText = Arrays.copyOfRange(encryptedData, KEY_SIZE_128 * 2, encryptedData.length);
					skeySpec = (SecretKeySpec) generateKeyFromPassword(key, saltBytes, iteration, KEY_SIZE_128 * 8);
				} else {
					ErrorConstants.fileError(130, "iterationLimitError", "iterationLimitError",
							-1);
				}
		
			} else {
				ivBytes = (iv != null) ? iv.getBytes() : Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);
				cipherText = (iv != null) ? encryptedData
						: Arrays.copyOfRange(encryptedData, KEY_SIZE_128, encryptedData.length);
				skeySpec = setKey(key, KEY_SIZE_128);
			}
	        Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
	        IvParameterSpec iv_specs = new IvParameterSpec(ivBytes);
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_specs);
	        byte[] plainTextBytes = cipher.doFinal(cipherText);
	        return new String(plainTextBytes, StandardCharsets.UTF_8);
	        
	    } catch (ExecutionException e) {
	        throw e;
	    } catch (Exception e) {
	        // Unlike the 256-bit decoder, failures here are rethrown without being logged.
	        throw ExecutionException.getInstance(122, "decryptionError", e.getMessage(), -1);
	    }
	}

	/**
	 * Creates a new SecureRandom on each call and fills numchars random bytes; used for the salts
	 * and CBC IVs.
	 */
	public static byte[] getRandomBytes(int numchars) {
		Random random = new SecureRandom();
		byte[] r = new byte[numchars];
		random.nextBytes(r);
		return r;
	}

	/**
	 * Runs PBKDF2 with HMAC-SHA1 over the password characters and salt; keyLength is in bits, 256
	 * or 128 from the callers. The derived bytes are re-wrapped as an AES key so that the AES
	 * cipher accepts them.
	 */
	public static SecretKey generateKeyFromPassword(String key, byte[] saltBytes, Long iteration, int keyLength)
			throws Exception {
			Long startmillisecs = System.currentTimeMillis();			
			KeySpec keySpec = new PBEKeySpec(key.toCharArray(), saltBytes, iteration.intValue(), keyLength);			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey secretKey = keyFactory.generateSecret(keySpec);

			long endmillisecs = System.currentTimeMillis();
			// Logs the derivation time in milliseconds; higher iteration counts make this longer.
			LOGGER.log(Level.SEVERE, "[CypherFunctions] [generateKeyFromPassword] {0}", (endmillisecs-startmillisecs));
			
			return new SecretKeySpec(secretKey.getEncoded(), "AES");
		
	}
	
	/**
	 * Looks up a named pair through the external interface. A missing or null pair raises
	 * keysnotavailable with the caller's error code and cause key, so each JOSE operation reports
	 * under its own code.
	 */
	private KeyPair getKeyPair(String secretKeyPairName, int errorCode,String causeKey) throws ExecutionException{
		KeyPair keypair = null;
		if(getExternal().hasSecretKeyPair(secretKeyPairName)){
			keypair = getExternal().getSecretKeyPair(secretKeyPairName);
		}
		if (keypair == null) {
			throw ExecutionException.getInstance(errorCode,causeKey,"keysnotavailable",-1); //Keys not available.
		}
		return keypair;
	}
	
	/**
	 * Maps curve names to Nimbus Curve constants, and unknown names give null; a null name throws
	 * NullPointerException from the string switch.
	 */
	private Curve getCurveObj(String curve){
		switch (curve) {
		case "P_256":
			return Curve.P_256;
		case "P_521":
			return Curve.P_521;
		case "Ed25519":
			return Curve.Ed25519;
		case "Ed448":
			return Curve.Ed448;
		case "X25519":
			return Curve.X25519;
		case "X448":
			return Curve.X448;
		default:{
			return null;
		}
		}
	}
	
	/**
	 * Signs the payload as a compact JWS using both keys of the named pair. Payloads over 20000
	 * characters are reported. The header carries RS256 for an RSA pair and ES256 otherwise, type
	 * JOSE and content type application/json, and the result is the dot-separated header, payload
	 * and signature.
	 */
	public String encryption_jwsencode(String payload, String secretKeyPairName) throws ExecutionException {
		try {
			if (payload.length() > 20000) {
				ErrorConstants.fileError(135,"unexpectedValue","payloadSizeExceeds",-1);
			}
			KeyPair keypair = getKeyPair(secretKeyPairName, 135 , "encodingError");
			if (keypair.getPublicKey() == null ||  keypair.getPrivateKey() == null  	) {
				throw ExecutionException.getInstance(135,"encodingError","bothkeysaremandatory",new String[]{"JWSEncoding"},-1); //Public and Private Keys are mandatory.
			}
			JWSSigner signer = null;
			// The header kid is the Base64 of the subject key identifier that Bouncy Castle
			// derives from the public key, so the same pair always yields the same kid.
			byte[] kidBytes = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keypair.getPublicKey()).getKeyIdentifier();
			String kid = Base64.getEncoder().encodeToString(kidBytes);
			switch (keypair.getAlgorithm()) {
			case "RSA": {
				RSAKey rsaJWK = new RSAKey.Builder((RSAPublicKey) keypair.getPublicKey())
						.privateKey((RSAPrivateKey) keypair.getPrivateKey())
						.keyUse(KeyUse.SIGNATURE)
						.keyID(kidBytes.toString())
						.algorithm(JWSAlgorithm.PS256)
						.build();
				signer = new RSASSASigner(rsaJWK);
				break;
			}

			case "ECDSA": {
				ECKey ecJwk = new ECKey(getCurveObj(keypair.getCurve()), (ECPublicKey) keypair.getPublicKey(),
						(ECPrivateKey) keypair.getPrivateKey(), null, null, JWSAlgorithm.ES256, null, null, null, null,
						null, null);
				signer = new ECDSASigner(ecJwk);
				break;
			}
			default:{
				break;
			}
			}

			JWSHeader.Builder jwsHeaderBuilder = new JWSHeader.Builder(keypair.getAlgorithm().equals("RSA") ? JWSAlgorithm.RS256
					: JWSAlgorithm.ES256)
							.type(JOSEObjectType.JOSE)
							.contentType("application/json");
			if (kid != null) {
				jwsHeaderBuilder.keyID(kid);
			}
			JWSHeader jwsHeader = jwsHeaderBuilder.build();
			JWSObject jwsObject = new JWSObject(jwsHeader, new Payload(payload));
			jwsObject.sign(signer);
			return jwsObject.serialize();

		} catch (JOSEException | NoSuchAlgorithmException ex) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwsencode]", ex);
			throw ExecutionException.getInstance(135,"encodingError","errorwhilesigning",-1); //Error occurred while signing.
		}
	}
	
	/**
	 * Parses a compact JWS, checks its signature against the named pair, and returns JSON with the
	 * "Payload" text and the header's "Algorithm". RSA pairs need only the public key; ECDSA pairs
	 * must carry both keys here.
	 */
	public String encryption_jwsdecode(String signedData, String secretKeyPairName) {
		try {
			KeyPair keypair = getKeyPair(secretKeyPairName, 136, "decodingError");
			if (keypair.getAlgorithm().equals("RSA") && keypair.getPublicKey() == null) {
				throw ExecutionException.getInstance(136,"decodingError","pubkeyismandatory",new String[]{"JWSDecoding"},-1); //PublicKey is mandatory
			} else if(keypair.getAlgorithm().equals("ECDSA")){
				if(keypair.getPublicKey() == null ||  keypair.getPrivateKey() == null) {
					throw ExecutionException.getInstance(136,"decodingError","bothkeysaremandatory",new String[]{"JWSDecoding"},-1); //Public and Private Keys are mandatory.
				}
			}
			// Parsing comes before verifier setup, so malformed input is reported as
			// parsingsignaturefailed before any key is used.
			JWSObject jwsObject = JWSObject.parse(signedData);
			JWSVerifier verifier = null;
			switch (keypair.getAlgorithm()) {
			case "RSA": {
				String kid = jwsObject.getHeader().getKeyID(); 
				RSAKey rsaJWK = new RSAKey.Builder((RSAPublicKey) keypair.getPublicKey())
						.keyUse(KeyUse.SIGNATURE)
						.algorithm(JWSAlgorithm.PS256)
						.keyID(kid)
						.build();
				verifier = new RSASSAVerifier(rsaJWK);
				break;
			}
			case "ECDSA": {
				ECKey ecJwk = new ECKey(getCurveObj(keypair.getCurve()), (ECPublicKey) keypair.getPublicKey(), (ECPrivateKey) keypair.getPrivateKey(), null, null, 
						JWSAlgorithm.ES256, null, null, null, null, null, null);
				verifier = new ECDSAVerifier(ecJwk);
				break;
			}
			default:{
				break;
			}
			}

			// A signature that does not verify raises verificationfailed; on success, the payload
			// text is returned as it was signed.
			if (jwsObject.verify(verifier)) {
				LOGGER.log(Level.SEVERE, "Signature Verified...!");
			} else {
				LOGGER.log(Level.SEVERE, "Unable to verify message signature");
				throw ExecutionException.getInstance(136,"decodingError","verificationfailed",new String[]{"JWSDecoding"},-1); //JWS verification failed.
			}
			JSONObject response = new JSONObject();
			response.put("Payload", jwsObject.getPayload().toString());
			response.put("Algorithm", jwsObject.getHeader().getAlgorithm().getName());
			return response.toString();
		}
		catch(JOSEException joseEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwsdecode]", joseEx);
			throw ExecutionException.getInstance(136,"decodingError","verificationfailed",-1); //verification failed.
		}
		catch(ParseException parseEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwsdecode]", parseEx);
			throw ExecutionException.getInstance(136,"decodingError","parsingsignaturefailed",-1); //parse signature failed.
		}
		catch(JSONException jsonEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwsdecode]", jsonEx);
			throw ExecutionException.getInstance(136,"decodingError","responseerror",-1); //Error occurred while processing response.
		}
	}

	/**
	 * Builds a compact JWE by hand. A fresh AES key is wrapped with the pair's RSA public key, and
	 * the payload is sealed with that key in GCM under a 96-bit random IV. Payloads over 20000
	 * characters are reported. paddingData can replace the transformation used to wrap the key
	 * ("AESPadding") or to seal the payload ("PayloadPadding").
	 */
	public  String encryption_jweencrypt(String payload, String algorithm, String encryptionMethod,
			Map<String, String> paddingData, String secretKeyPairName) {
		try {
			if (payload.length() > 20000) {
				ErrorConstants.fileError(137, "unexpectedValue", "payloadSizeExceeds",-1);				
			}	
			// The payload is sealed with a 256-bit AES key in GCM (A256GCM), and that key is wrapped with
			// RSA1_5 unless the caller names an RSA padding; a header naming other algorithms is refused.
			if (!EncryptionMethod.A256GCM.equals(EncryptionMethod.parse(encryptionMethod))
					|| !(paddingData.containsKey("AESPadding") || JWEAlgorithm.RSA1_5.equals(JWEAlgorithm.parse(algorithm)))) {
				throw ExecutionException.getInstance(137,"encryptionError","errorWhileEncrypting", new String[]{algorithm,encryptionMethod},-1);
			}
			// A new 256-bit content key is drawn for every call from the platform's strong
			// SecureRandom.
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256,SecureRandom.getInstanceStrong());
			SecretKey aesKey = keyGen.generateKey();
			byte[] rawData = aesKey.getEncoded();
			KeyPair keypair = getKeyPair(secretKeyPairName, 137, "encryptionError");
			
			if (keypair.getPublicKey() == null) {
				throw ExecutionException.getInstance(137,"encryptionError","pubkeyismandatory",new String[]{"JWEEncryption"},-1); //PublicKey is mandatory
			}
			
			if(!keypair.getAlgorithm().equalsIgnoreCase("RSA")){
				throw ExecutionException.getInstance(137,"encryptionError","onlyrsasupported",new String[0],-1); //Only RSA algorithm supported
			}
						
			// Wraps the raw key bytes with RSA; the wrapped bytes become the JWE encrypted-key
			// part.
			Cipher cipher = Cipher.getInstance(paddingData.getOrDefault("AESPadding", "RSA/ECB/PKCS1Padding")); 
			cipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey) keypair.getPublicKey());
			byte[] encryptedbytes = cipher.doFinal(rawData);

			// A 12-byte IV is generated per message and sent in the IV part so that decryption can
			// rebuild the GCM parameters.
			byte[] IV = new byte[12];
			new SecureRandom().nextBytes(IV);

			byte[] kidBytes = new JcaX509ExtensionUtils().createSubjectKeyIdentifier((RSAPublicKey) keypair.getPublicKey()).getKeyIdentifier();
			String kid = Base64.getEncoder().encodeToString(kidBytes);
			JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.parse(algorithm), EncryptionMethod.parse(encryptionMethod)).keyID(kid).build();
			// The encoded header is computed once and used both as the first JWE part and as the
			// additional data, so the two stay byte-identical.
			Base64URL encodedHeader = Base64URL.encode(header.toString().getBytes(StandardCharsets.UTF_8));

			cipher = Cipher.getInstance(paddingData.getOrDefault("PayloadPadding","AES/GCM/NoPadding"));
			SecretKeySpec secretKeySpec = new SecretKeySpec(rawData, "AES");
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, IV);

			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
			// RFC 7516: the additional data is the encoded header, and the 16-byte tag ends the GCM output.
			cipher.updateAAD(encodedHeader.toString().getBytes(StandardCharsets.US_ASCII));
			byte[] cipherDataBytes = cipher.doFinal(payload.getBytes());
			// Example: a 10-byte payload gives 26 bytes of GCM output; the first 10 are ciphertext
			// and the last 16 the tag.
			byte[] tag = Arrays.copyOfRange(cipherDataBytes, cipherDataBytes.length - 16, cipherDataBytes.length);
			// The five parts are the header, the wrapped key, the IV, the ciphertext and the tag;
			// serialize joins them with dots.
			JWEObject jweObject = new JWEObject(encodedHeader,
					Base64URL.encode(encryptedbytes), Base64URL.encode(IV),
					Base64URL.encode(Arrays.copyOf(cipherDataBytes, cipherDataBytes.length - 16)), Base64URL.encode(tag));
			return jweObject.serialize();	
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException	| IllegalBlockSizeException | InvalidAlgorithmParameterException | ParseException noEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jweencrypt]", noEx);
			throw ExecutionException.getInstance(137,"encryptionError","errorWhileEncrypting", 
					new String[]{algorithm,encryptionMethod},-1);
		} 
		catch(InvalidKeyException keyEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jweencrypt]", keyEx);
			throw ExecutionException.getInstance(137,"encryptionError","invalidKeypair",-1); //Invalid KeyPair.
		}
		
	}

	/**
	 * Reverses encryption_jweencrypt. It parses the five parts, unwraps the content key with the
	 * pair's RSA private key, and GCM-decrypts the payload. It returns JSON with "Payload",
	 * "Algorithm" and "EncryptionMethod". The same paddingData transformations used to encrypt
	 * must be supplied.
	 */
	public  String encryption_jwedecrypt(String encryptedData, Map<String, String> paddingData, String secretKeyPairName) {
		try {
			JWEObject jweObj = JWEObject.parse(encryptedData);
			KeyPair keypair = getKeyPair(secretKeyPairName, 138, "decryptionError");
			if (keypair.getPrivateKey() == null ) {
				throw ExecutionException.getInstance(138,"decryptionError","privkeysismandatory",new String[]{"JWEDecryption"},-1); // Private key is mandatory.
			}
			
			if(!keypair.getAlgorithm().equalsIgnoreCase("RSA")){
				throw ExecutionException.getInstance(138,"decryptionError","onlyrsasupported",new String[0],-1); //Only RSA algorithm Supported.
			}
			Cipher cipher = Cipher.getInstance(paddingData.getOrDefault("AESPadding","RSA/ECB/PKCS1Padding"));
			cipher.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) keypair.getPrivateKey());
			// Unwraps the content key from the encrypted-key part; a wrong private key or padding
			// fails here with BadPaddingException.
			byte[] decodedKey = cipher.doFinal(jweObj.getEncryptedKey().decode());
			SecretKey aesKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
			byte[] decodedCiperTextBytes = Base64.getUrlDecoder().decode(jweObj.getCipherText().toString());

			// The IV and tag are decoded from their base64url text, and their lengths must match
			// the 12-byte IV and 128-bit tag set below.
			byte[] IV = Base64.getUrlDecoder().decode(jweObj.getIV().toString().getBytes(StandardCharsets.UTF_8));
			byte[] authTag = Base64.getUrlDecoder().decode(jweObj.getAuthTag().toString().getBytes(StandardCharsets.UTF_8));
			cipher = Cipher.getInstance(paddingData.getOrDefault("PayloadPadding","AES/GCM/NoPadding"));

			SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getEncoded(), "AES");
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, IV);

			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
			// RFC 7516: the additional data is the encoded header, and the tag follows the ciphertext.
			cipher.updateAAD(jweObj.getHeader().toBase64URL().toString().getBytes(StandardCharsets.US_ASCII));
			// JCE GCM expects the tag appended to the ciphertext, so the two parts are joined
			// again. A changed header, ciphertext or tag fails with AEADBadTagException, a
			// BadPaddingException, reported as errorWhileDecrypting.
			byte[] decryptedText = cipher.doFinal(ArrayUtils.addAll(decodedCiperTextBytes, authTag));
			JSONObject response = new JSONObject();
			// The plaintext bytes are turned into text with the platform default charset, as the
			// encryptor used to produce them.
			response.put("Payload", new String(decryptedText));
			response.put("Algorithm", jweObj.getHeader().getAlgorithm().getName());
			response.put("EncryptionMethod", jweObj.getHeader().getEncryptionMethod().getName());
			return response.toString();

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException
				| InvalidAlgorithmParameterException noEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwedecrypt]", noEx);
			throw ExecutionException.getInstance(138,"decryptionError","errorWhileDecrypting",-1); //Error occurred while Decrypting.
		} catch (InvalidKeyException keyEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwedecrypt]", keyEx);
			throw ExecutionException.getInstance(138,"decryptionError","invalidKeypair",-1); //Invalid KeyPair.
		}
		catch(ParseException parseEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwedecrypt]", parseEx);
			throw ExecutionException.getInstance(138,"decryptionError","parsingencrypteddatafailed",-1); //parse Encrypted Data failed.
		}
		catch(JSONException jsonEx) {
			LOGGER.log(Level.SEVERE, "[CypherFunctions][encryption_jwedecrypt]", jsonEx);
			throw ExecutionException.getInstance(138,"decryptionError","responseerror",-1); //Error occurred while processing response.
		}
	}

}
