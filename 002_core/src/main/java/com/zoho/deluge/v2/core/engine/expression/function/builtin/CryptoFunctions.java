/*
 * Implements built-in script functions for Base64, HTML and URL encoding, SHA and HMAC hashing,
 * and AES encryption. Each function is a FunctionHolder lambda field, annotated with its script
 * name and argument count; overloads share a name and differ only in arity. Most lambdas only
 * unpack their text arguments and delegate to a private helper: the getHash overloads for digests
 * and HMACs, and four AES helpers that branch on whether an IV and an iteration count were
 * supplied. The AES encoders and decoders share one byte layout: an optional 16-byte salt, then an
 * optional 16-byte IV, then the CBC cipher text, with the whole sequence Base64-encoded.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException.Type;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Base64.Decoder;
import java.util.Base64.Encoder;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Has only static members, so callers use the public function fields and the two public key
 * helpers without creating an instance.
 */
public class CryptoFunctions {
	
	private static final String HMAC_SHA256 = "HmacSHA256";
	private static final String HMAC_SHA512 = "HmacSHA512";
	private static final String AES = "AES";
	/**
	 * Derives an AES key from the password text when an iteration count is given; callers pass the
	 * wanted key length in bits, 128 or 256.
	 */
	private static final String AES_KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
	/**
	 * Encoders and decoders both use this transformation so the padding matches on both sides; a
	 * 5-byte plaintext pads to one 16-byte block and a 16-byte plaintext to two.
	 */
	private static final String AES_ENCRYPTION_ALGORITHM = "AES/CBC/PKCS7Padding";
	private static final String SHA_256 = "SHA-256";
	private static final String SHA_512 = "SHA-512";
	private static final int KEY_SIZE_256 = 32;
	/**
	 * This is the AES-128 key length, and also the length of every generated salt and IV, which is
	 * why the decoders slice their input at offsets 16 and 32.
	 */
	private static final int KEY_SIZE_128 = 16;
	static {
		// Runs once when the class loads, before any function field can be used.
		// Cipher.getInstance for the PKCS7Padding transformation relies on a provider that
		// recognises that name, such as this one; addProvider returns -1 without adding a
		// duplicate if it is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	//Base64Encode
	@FunctionHolderAnnotation(name="", names = "base64Encode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.base64Encode", exampleI18n = "com.zoho.deluge.example.crypto.base64Encode")
	public static final FunctionHolder BASE64_ENCODE = (ee, arguments) -> {
		// The text becomes bytes in the platform default charset, so the encoded form of non-ASCII
		// text depends on that setting; base64Decode builds its result string with the same
		// default.
		String data = ((DelugeText)arguments[0]).getTextValue();
		Encoder encoder = Base64.getEncoder();
		return new DelugeText(encoder.encodeToString(data.getBytes()));
	};
	
	//Base64Decode
	@FunctionHolderAnnotation(name="", names = "base64Decode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.base64Decode", exampleI18n = "com.zoho.deluge.example.crypto.base64Decode", errorsI18n = "com.zoho.deluge.errors.crypto.base64Decode")
	public static final FunctionHolder BASE64_DECODE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		Decoder decoder = Base64.getDecoder();
		// The basic decoder rejects characters outside its alphabet and bad padding, for example
		// "abc$", with IllegalArgumentException; any failure is reported as INVALID_ENCODED_VALUE
		// carrying the original input.
		try {
			return new DelugeText(new String(decoder.decode(data)));
		}
		catch (Exception ex) {
			throw new BuiltInFunctionException(Type.INVALID_ENCODED_VALUE, new String[]{data});
		}
	};
	
	//HtmlEncode
	@FunctionHolderAnnotation(name="", names = "htmlEncode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.htmlEncode", exampleI18n = "com.zoho.deluge.example.crypto.htmlEncode")
	public static final FunctionHolder HTML_ENCODE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		// Replaces HTML 4 special characters with entities, so "<a & b>" becomes "&lt;a &amp;
		// b&gt;".
		return new DelugeText(StringEscapeUtils.escapeHtml4(data));
	};
	
	//HtmlDecode
	@FunctionHolderAnnotation(name="", names = "htmlDecode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.htmlDecode", exampleI18n = "com.zoho.deluge.example.crypto.htmlDecode")
    public static final FunctionHolder HTML_DECODE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		// Removes one level of escaping per call: "&amp;lt;" becomes "&lt;", not "<".
		return new DelugeText(StringEscapeUtils.unescapeHtml4(data));
	};
	
	
	//UrlEncode
	@FunctionHolderAnnotation(name="", names = "urlEncode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.urlEncode", exampleI18n = "com.zoho.deluge.example.crypto.urlEncode")
	public static final FunctionHolder URL_ENCODE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		// URLEncoder produces form encoding, where a space becomes "+". A literal plus is already
		// "%2B" at this point, so the replace only changes spaces: "a b+c" becomes "a+b%2Bc" and
		// then "a%20b%2Bc".
		return new DelugeText(URLEncoder.encode(data, StandardCharsets.UTF_8).replace("+", "%20"));
	};
	
	//EncodeUrl
	@FunctionHolderAnnotation(name="", names = "encodeUrl", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.encodeUrl", exampleI18n = "com.zoho.deluge.example.crypto.encodeUrl")
	public static final FunctionHolder ENCODE_URL = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		// Keeps the form-style output, so unlike urlEncode a space comes back as "+": "a b" gives
		// "a+b".
		return new DelugeText(URLEncoder.encode(data, StandardCharsets.UTF_8));
	};
	
	
	//UrlDecode
	@FunctionHolderAnnotation(name = "", names = "urlDecode", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.crypto.urlDecode", exampleI18n = "com.zoho.deluge.example.crypto.urlDecode", errorsI18n = "com.zoho.deluge.errors.crypto.urlDecode")
	public static final FunctionHolder URL_DECODE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		try {
			// Malformed percent escapes such as "%zz" or a trailing "%" make decode throw
			// IllegalArgumentException, which is reported as INVALID_ENCODED_VALUE; a "+" decodes
			// to a space.
			return new DelugeText(URLDecoder.decode(data, StandardCharsets.UTF_8));
		}
		catch (Exception ex) {
			throw new BuiltInFunctionException(Type.INVALID_ENCODED_VALUE, new String[]{data});
		}
	};
		
	//hmacSha256
	@FunctionHolderAnnotation(name="", names = "hmacSha256", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.hmacSha256.1", exampleI18n = "com.zoho.deluge.example.crypto.hmacSha256.1")
	public static final FunctionHolder HMACSHA256 = (ee, arguments) -> {
		String key = ((DelugeText)arguments[0]).getTextValue();
		String data = ((DelugeText)arguments[1]).getTextValue();
		// The two-argument form always returns Base64, the same text as the three-argument form
		// with output type "base64".
		return new DelugeText(Base64.getEncoder().encodeToString(getHash(key, data, HMAC_SHA256)));
	};
    
	//hmacSha256 Overloaded
	@FunctionHolderAnnotation(name="", names = "hmacSha256", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.hmacSha256.2", exampleI18n = "com.zoho.deluge.example.crypto.hmacSha256.2", errorsI18n = "com.zoho.deluge.errors.crypto.hmacSha256.2")
	public static final FunctionHolder HMACSHA256_WITH_OUTPUT_TYPE = (ee, arguments) -> {
		String key = ((DelugeText)arguments[0]).getTextValue();
		String data = ((DelugeText)arguments[1]).getTextValue();
		String outputType = ((DelugeText)arguments[2]).getTextValue();
	    // 256 is the HMAC-SHA256 length in bits, used only to left-pad the "binary" output.
	    return getHash(key, data, HMAC_SHA256, outputType, 256);
	};
	
	//hmacSha512
	@FunctionHolderAnnotation(name="", names = "hmacSha512", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.hmacSha512.1", exampleI18n = "com.zoho.deluge.example.crypto.hmacSha512.1")
	public static final FunctionHolder HMACSHA512 = (ee, arguments) -> {
		String key = ((DelugeText)arguments[0]).getTextValue();
		String data = ((DelugeText)arguments[1]).getTextValue();
		return new DelugeText(Base64.getEncoder().encodeToString(getHash(key, data, HMAC_SHA512)));
	};
    
	// hmacSha512 Overloaded
	@FunctionHolderAnnotation(name="", names = "hmacSha512", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.hmacSha512.2", exampleI18n = "com.zoho.deluge.example.crypto.hmacSha512.2", errorsI18n = "com.zoho.deluge.errors.crypto.hmacSha512.2")
	public static final FunctionHolder HMACSHA512_WITH_OUTPUT_TYPE = (ee, arguments) -> {
		String key = ((DelugeText)arguments[0]).getTextValue();
		String data = ((DelugeText)arguments[1]).getTextValue();
		String outputType = ((DelugeText)arguments[2]).getTextValue();
		// 512 bits pads the "binary" output to 512 digits; "hex" gives 128 characters.
		return getHash(key, data, HMAC_SHA512, outputType, 512);
	};
    
    //sha256
	@FunctionHolderAnnotation(name="", names = "sha256", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.sha256.1", exampleI18n = "com.zoho.deluge.example.crypto.sha256.1")
	public static final FunctionHolder SHA256 = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		// A SHA-256 digest is 32 bytes, so the hex string is always 64 lowercase characters.
		return new DelugeText(Hex.encodeHexString(getHash(data, SHA_256)));
	};
	
	//sha256 Overloaded
	@FunctionHolderAnnotation(name="", names = "sha256", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.sha256.2", exampleI18n = "com.zoho.deluge.example.crypto.sha256.2", errorsI18n = "com.zoho.deluge.errors.crypto.sha256.2")
	public static final FunctionHolder SHA256_WITH_OUTPUT_TYPE = (ee, arguments) -> {
		String data = ((DelugeText)arguments[0]).getTextValue();
		String outputType = ((DelugeText)arguments[1]).getTextValue();
		// Handles its own output types instead of using the shared getHash: it offers no "base64"
		// option and raises INVALID_OUTPUT_TYPE_SHA256 instead of the generic INVALID_OUTPUT_TYPE.
		if(outputType.equalsIgnoreCase("hex")) {
			return new DelugeText(Hex.encodeHexString(getHash(data, SHA_256)));
		}
		else if(outputType.equalsIgnoreCase("binary")) {
			// Using signum 1 keeps the value non-negative, and toString(2) drops leading zero
			// bits. For a digest whose first byte is 0x0F, the first four zeros are lost and
			// leftPad restores them, so the result always has 256 characters.
			return new DelugeText(StringUtils.leftPad(new BigInteger(1, getHash(data, SHA_256)).toString(2),256,"0"));
		}
		else {
			throw new BuiltInFunctionException(Type.INVALID_OUTPUT_TYPE_SHA256, new String[]{outputType});
		}
	};
    
    
    //SHA512
    @FunctionHolderAnnotation(name="", names = "sha512", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.sha512", exampleI18n = "com.zoho.deluge.example.crypto.sha512")
    public static final FunctionHolder SHA512 = (ee, arguments) -> {
    	String data = ((DelugeText)arguments[0]).getTextValue();
		// A SHA-512 digest is 64 bytes, which gives 128 hex characters.
		return new DelugeText(Hex.encodeHexString(getHash(data, SHA_512)));
    };
    
    //AES_ENCODE_128
    @FunctionHolderAnnotation(name = "", names = "aesEncode128", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode128.1", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode128.1", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode128.1")
    public static final FunctionHolder AES_ENCODE_128 = (ee, arguments) -> {
    	// Passing both IV and iteration as null picks the random-IV path: the output carries a
    	// fresh 16-byte IV before the cipher text, so encoding the same text twice gives different
    	// results.
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	return new DelugeText(aesEncode128(key, data, null, null));
    };
    
    //AES_ENCODE_128_WITH_IV
    
    @FunctionHolderAnnotation(name = "", names = "aesEncode128", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode128.2", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode128.2", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode128.2")
    public static final FunctionHolder AES_ENCODE_128_WITH_IV = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	// Compares by identity with the shared NULL object, so a script null falls back to a
    	// random IV prefixed to the output; any other value is read as text and used as the IV.
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	return new DelugeText(aesEncode128(key, data, iv, null));
    };
    
    
    //AES_ENCODE_128_WITH_IV_AND_ITERATION

    @FunctionHolderAnnotation(name = "", names = "aesEncode128", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  argument4 = DelugeNumber.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode128.3", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode128.3", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode128.3")
    public static final FunctionHolder AES_ENCODE_128_WITH_IV_AND_ITERATION = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	// The iteration count only takes effect when the IV argument is null; with an explicit IV
    	// the helper uses the plain padded key and ignores it.
    	Long iteration = ((DelugeNumber)arguments[3]).getLongValueExact();
        return new DelugeText(aesEncode128(key, data, iv, iteration));
    };
    
    
    
    
    //AES_DECODE_128
    @FunctionHolderAnnotation(name = "", names = "aesDecode128", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode128.1", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode128.1", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode128.1")
    public static final FunctionHolder AES_DECODE_128 = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	// Expects input produced by the two-argument encoder: after Base64 decoding, the first 16
    	// bytes are read as the IV and the rest as cipher text.
    	return new DelugeText(aesDecode128(key, data, null, null));
    };
    
    //AES_DECODE_128_WITH_IV
    @FunctionHolderAnnotation(name = "", names = "aesDecode128", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode128.2", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode128.2", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode128.2")
    public static final FunctionHolder AES_DECODE_128_WITH_IV = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	return new DelugeText(aesDecode128(key, data, iv, null));
    };
    
    //AES_DECODE_128_WITH_IV_AND_ITERATION
    @FunctionHolderAnnotation(name = "", names = "aesDecode128", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  argument4 = DelugeNumber.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode128.3", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode128.3", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode128.3")
    public static final FunctionHolder AES_DECODE_128_WITH_IV_AND_ITERATION = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	// Must match the encoder call: a null IV with an iteration count means the input starts
    	// with a 16-byte salt and a 16-byte IV.
    	Long iteration = ((DelugeNumber)arguments[3]).getLongValueExact();
        return new DelugeText(aesDecode128(key, data, iv, iteration));
    };
    
    //AesEncode
    @FunctionHolderAnnotation(name = "", names = "aesEncode", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode.1", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode.1", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode.1")
    public static final FunctionHolder AES_ENCODE = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	// Same flow as aesEncode128 but with a 32-byte key, so the cipher runs AES-256; the IV and
    	// salt stay 16 bytes.
    	return new DelugeText(aesEncode(key, data, null, null));
    };
    
    //AES_ENCODE_WITH_IV
    @FunctionHolderAnnotation(name = "", names = "aesEncode", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode.2", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode.2", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode.2")
    public static final FunctionHolder AES_ENCODE_WITH_IV = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	return new DelugeText(aesEncode(key, data, iv, null));
    };
    
    //AES_ENCODE_WITH_IV_AND_ITERATION
    @FunctionHolderAnnotation(name = "", names = "aesEncode", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  argument4 = DelugeNumber.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesEncode.3", exampleI18n = "com.zoho.deluge.example.crypto.aesEncode.3", errorsI18n = "com.zoho.deluge.errors.crypto.aesEncode.3")
    public static final FunctionHolder AES_ENCODE_WITH_IV_AND_ITERATION = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	Long iteration = ((DelugeNumber)arguments[3]).getLongValueExact();
        return new DelugeText(aesEncode(key, data, iv, iteration));
    };
    
    
    
    
    //AES_DECODE
    @FunctionHolderAnnotation(name = "", names = "aesDecode", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode.1", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode.1", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode.1")
    public static final FunctionHolder AES_DECODE = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	// Decodes only output of aesEncode with the same key padding; a key that pads to the same
    	// 32 bytes gives the same result.
    	return new DelugeText(aesDecode(key, data, null, null));
    };
    
    //AES_DECODE_WITH_IV
    @FunctionHolderAnnotation(name = "", names = "aesDecode", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode.2", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode.2", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode.2")
    public static final FunctionHolder AES_DECODE_WITH_IV = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	return new DelugeText(aesDecode(key, data, iv, null));
    };
    
    //AES_DECODE_WITH_IV_AND_ITERATION
    @FunctionHolderAnnotation(name = "", names = "aesDecode", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeObject.class,  argument4 = DelugeNumber.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeText.class , descriptionI18n = "com.zoho.deluge.description.crypto.aesDecode.3", exampleI18n = "com.zoho.deluge.example.crypto.aesDecode.3", errorsI18n = "com.zoho.deluge.errors.crypto.aesDecode.3")
    public static final FunctionHolder AES_DECODE_WITH_IV_AND_ITERATION = (ee, arguments) -> {
    	String key = arguments[0].getTextValue();
    	String data = arguments[1].getTextValue();
    	String iv = null;
    	if(arguments[2] != DelugeObject.NULL) {
    		iv = arguments[2].getTextValue();
    	}
    	Long iteration = ((DelugeNumber)arguments[3]).getLongValueExact();
        return new DelugeText(aesDecode(key, data, iv, iteration));
    };
      
    
    
    /**
     * Shared by the three-argument HMAC functions: it computes the raw MAC with the three-argument
     * getHash and formats it by the case-insensitive outputType, e.g. "HEX" and "hex" are treated
     * the same.
     */
    private static DelugeText getHash(String key, String data, String algorithm, String outputType, int outputSize) {
		if(outputType.equalsIgnoreCase("base64")) {
	   		return new DelugeText(Base64.getEncoder().encodeToString(getHash(key, data, algorithm)));
	   	}
	   	else if(outputType.equalsIgnoreCase("hex")) {
	   		return new DelugeText(Hex.encodeHexString(getHash(key, data, algorithm)));
	   	}
	   	else if(outputType.equalsIgnoreCase("binary")) {
	   		// outputSize restores the leading zero bits that BigInteger.toString(2) drops, so
	   		// every result has exactly outputSize digits.
	   		return new DelugeText(StringUtils.leftPad(new BigInteger(1, getHash(key, data, algorithm)).toString(2),outputSize,"0"));
	   	}
	   	else {
	   		// Unknown output types such as "base32" fail before any MAC is computed.
	   		throw new BuiltInFunctionException(Type.INVALID_OUTPUT_TYPE, new String[]{outputType});
	   	}
	}
	
	/**
	 * Computes the raw HMAC bytes of the message under the key. An empty key makes the
	 * SecretKeySpec constructor throw IllegalArgumentException, and this, like any other failure,
	 * is reported as ERROR_ON_ENCRYPTION with the underlying message.
	 */
	private static byte[] getHash(String key, String message, String algorithm) {
		try {
			// Both key and message use the platform default charset here, while the plain digest
			// below always uses UTF-8.
			SecretKeySpec secretKeySpec =  new SecretKeySpec(key.getBytes(), algorithm);
			Mac mac = Mac.getInstance(algorithm);
			mac.init(secretKeySpec);
			return mac.doFinal(message.getBytes());
		}
		catch(Exception ex) {
			throw new BuiltInFunctionException(Type.ERROR_ON_ENCRYPTION, ex.getMessage());
		}
	}
	
    
	
	/**
	 * Computes a plain digest of the UTF-8 bytes; an unknown algorithm name would raise
	 * NoSuchAlgorithmException, reported as ERROR_ON_ENCRYPTION.
	 */
	private static byte[] getHash(String data, String algorithm) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance(algorithm);
            return md.digest(data.getBytes(StandardCharsets.UTF_8));
        }
		catch(Exception ex) {
			throw new BuiltInFunctionException(Type.ERROR_ON_ENCRYPTION, ex.getMessage());
		}
    }
	
	
	
	
	
	
	/**
	 * Encrypts with AES-128 CBC. With a null iv, a random IV is written in front of the cipher
	 * text. With a null iv and an iteration count, the key is derived by PBKDF2 from a random
	 * salt, and that salt is written first. aesDecode128 reverses these cases only when it
	 * receives the same iv and iteration choices.
	 */
	private static String aesEncode128(String key, String data, String iv, Long iteration){
    	try {
    		SecretKeySpec secretKeySpec = null;
    		// A supplied IV must encode to exactly 16 UTF-8 bytes; any other length makes
    		// cipher.init throw InvalidAlgorithmParameterException, reported as
    		// ERROR_ON_ENCRYPTION.
    		byte[] ivBytes = iv != null ? iv.getBytes(StandardCharsets.UTF_8) : getRandomBytes(KEY_SIZE_128);
            byte[] salt = null;
    		if(iv == null && iteration != null) {
            	// The limit is checked before any key derivation, so 201 fails at once while 200
            	// is accepted; the catch below rethrows this error unchanged.
            	if(iteration > 200L) {
            		throw new BuiltInFunctionException(Type.ITERATION_LIMIT_ERROR);
            	}
                salt = getRandomBytes(KEY_SIZE_128);
                secretKeySpec = (SecretKeySpec) generateKeyFromPassword(key, salt, iteration, 128);
            }
    		else {
    			// Used whenever a caller-supplied IV is present or no iteration count is given, so
    			// in those cases the password text itself, fitted to 16 bytes, is the key.
    			secretKeySpec = getKey(key, 16); // Create the AES 128-bit key (16 bytes);
    		}

            Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            // PKCS7 always adds 1 to 16 bytes of padding, so the cipher text is the plaintext
            // length rounded up to the next multiple of 16, e.g. 5 bytes become 16 and 16 bytes
            // become 32.
            byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The write order must match the decoder's slicing: salt, then IV, then cipher text.
            // For a 5-byte plaintext with an iteration count, this gives 16 + 16 + 16 = 48 bytes,
            // which is 64 Base64 characters; without an iteration count it gives 32 bytes, which
            // is 44 characters.
            if(salt != null) {
            	outputStream.write(salt);
            }
            // A caller-supplied IV is never stored, so decoding needs the same IV passed again.
            if(iv == null) {
            	outputStream.write(ivBytes);
            }
            outputStream.write(cipherText);

            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
    	}
    	catch(BuiltInFunctionException ex) {
    		// Catching this exception first keeps ITERATION_LIMIT_ERROR from being rewrapped as a
    		// generic encryption error by the next catch.
    		throw ex;
    	}
    	catch(Exception ex) {
    		throw new BuiltInFunctionException(Type.ERROR_ON_ENCRYPTION, ex.getMessage());
    	}
    }
	/**
	 * Reverses aesEncode128. The iv and iteration arguments decide how the decoded bytes are
	 * split, so they must match the choices made at encryption time, or the IV and key are read
	 * from the wrong bytes.
	 */
	private static String aesDecode128(String key, String data, String iv, Long iteration){
    	try {
    		SecretKeySpec secretKeySpec = null;
            // Invalid Base64 throws IllegalArgumentException, which is reported as
            // ERROR_ON_DECRYPTION rather than as an encoding error.
            byte[] encryptedData = Base64.getDecoder().decode(data);
            byte[] saltBytes = null;
            byte[] ivBytes = null;
            byte[] cipherText = null;
            if(iv == null && iteration != null) {
            	if(iteration > 200L) {
            		throw new BuiltInFunctionException(Type.ITERATION_LIMIT_ERROR);
            	}
            	// Bytes 0 to 15 are the salt, 16 to 31 the IV and the rest the cipher text,
            	// matching the encoder's write order. For a 48-byte input, the cipher text is
            	// bytes 32 to 47.
            	saltBytes = Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);      
                ivBytes = Arrays.copyOfRange(encryptedData, KEY_SIZE_128, KEY_SIZE_128 * 2);
                cipherText = Arrays.copyOfRange(encryptedData, KEY_SIZE_128 * 2, encryptedData.length);
            	secretKeySpec = (SecretKeySpec) generateKeyFromPassword(key, saltBytes, iteration, 128);
            }
    		else {
    			// With a supplied IV, the whole input is cipher text; without one, the first 16
    			// bytes are the IV that the encoder prefixed.
    			ivBytes = iv != null ? iv.getBytes(StandardCharsets.UTF_8) : Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);
    			cipherText = iv != null ? encryptedData : Arrays.copyOfRange(encryptedData, KEY_SIZE_128, encryptedData.length);  
    			secretKeySpec = getKey(key, 16); // Create the AES 128-bit key (16 bytes);
    		}
            Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            // doFinal checks the PKCS7 padding, so a wrong key or IV usually fails here with
            // BadPaddingException, reported as ERROR_ON_DECRYPTION; cipher text whose length is
            // not a multiple of 16 fails the same way.
            byte[] plainTextBytes = cipher.doFinal(cipherText);
            return new String(plainTextBytes, StandardCharsets.UTF_8);

    	}
    	catch(BuiltInFunctionException ex) {
    		throw ex;
    	}
    	catch(Exception ex) {
    		throw new BuiltInFunctionException(Type.ERROR_ON_DECRYPTION, ex.getMessage());
    	}
    }
	
	
	
	/**
	 * Mirrors aesEncode128 step for step, with one difference: both the padded key and the
	 * PBKDF2-derived key are 256 bits, while the salt and IV stay 16 bytes.
	 */
	private static String aesEncode(String key, String data, String iv, Long iteration){
    	try {
    		SecretKeySpec secretKeySpec = null;
    		byte[]salt = null;
    		byte[] ivBytes = iv != null ? iv.getBytes(StandardCharsets.UTF_8) : getRandomBytes(KEY_SIZE_128);
            if(iv == null && iteration != null) {
            	
            	if(iteration > 200L) {
            		throw new BuiltInFunctionException(Type.ITERATION_LIMIT_ERROR);
            	}
            	salt = getRandomBytes(KEY_SIZE_128);
                // The key length is passed in bits, so 256 here gives a 32-byte AES key derived
                // from the password and salt.
                secretKeySpec = (SecretKeySpec) generateKeyFromPassword(key, salt, iteration, 256);
            }
    		else {
    			// Pads or truncates the password bytes to 32, so a short password like "secret"
    			// becomes 6 text bytes followed by 26 zero bytes.
    			secretKeySpec = getKey(key, 32); // Create the AES 256-bit key (32 bytes);
    		}

            Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if(salt != null) {
            	outputStream.write(salt);
            }
            if(iv == null) {
            	outputStream.write(ivBytes);
            }
            outputStream.write(cipherText);

            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
    	}
    	catch(BuiltInFunctionException ex) {
    		throw ex;
    	}
    	catch(Exception ex) {
    		throw new BuiltInFunctionException(Type.ERROR_ON_ENCRYPTION, ex.getMessage());
    	}
    }
	/**
	 * Reverses aesEncode with the same slicing rules as aesDecode128, but uses 256-bit keys on
	 * both branches so that they match the encoder.
	 */
	private static String aesDecode(String key, String data, String iv, Long iteration){
    	try {
    		SecretKeySpec secretKeySpec = null;
            byte[] encryptedData = Base64.getDecoder().decode(data);
            byte[] saltBytes = null;
            byte[] ivBytes = null;
            byte[] cipherText = null;
            if(iv == null && iteration != null) {
            	if(iteration > 200L) {
            		throw new BuiltInFunctionException(Type.ITERATION_LIMIT_ERROR);
            	}
            	saltBytes = Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);      
                ivBytes = Arrays.copyOfRange(encryptedData, KEY_SIZE_128, KEY_SIZE_128 * 2);
                cipherText = Arrays.copyOfRange(encryptedData, KEY_SIZE_128 * 2, encryptedData.length);
            	// Must use the same iteration count and bit length as the encoder, since PBKDF2
            	// gives a different key for any change in password, salt, count or length.
            	secretKeySpec = (SecretKeySpec) generateKeyFromPassword(key, saltBytes, iteration, 256);
            }
    		else {
    			ivBytes = iv != null ? iv.getBytes(StandardCharsets.UTF_8) : Arrays.copyOfRange(encryptedData, 0, KEY_SIZE_128);
    			cipherText = iv != null ? encryptedData : Arrays.copyOfRange(encryptedData, KEY_SIZE_128, encryptedData.length);  
    			secretKeySpec = getKey(key, 32); // Create the AES 256-bit key (32 bytes);
    		}
            Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            byte[] plainTextBytes = cipher.doFinal(cipherText);
            return new String(plainTextBytes, StandardCharsets.UTF_8);

    	}
    	catch(BuiltInFunctionException ex) {
    		throw ex;
    	}
    	catch(Exception ex) {
    		throw new BuiltInFunctionException(Type.ERROR_ON_DECRYPTION, ex.getMessage());
    	}
    }
	
    
    /**
     * Fills a new array from a fresh SecureRandom on each call; the AES helpers use it for 16-byte
     * IVs and salts.
     */
    public static byte[] getRandomBytes(int byteCount) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] r = new byte[byteCount];
        secureRandom.nextBytes(r);
        return r;
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over the password and salt and returns the result as an AES key,
     * which the callers cast to SecretKeySpec.
     */
    public static SecretKey generateKeyFromPassword(String key, byte[] saltBytes, Long iteration, int keyLength) throws Exception {
        // PBEKeySpec throws IllegalArgumentException when the iteration count is zero or negative
        // or the salt is empty; the AES helpers report this as an encryption or decryption error.
        // Counts up to 200 fit in an int, so intValue keeps them unchanged.
        KeySpec keySpec = new PBEKeySpec(key.toCharArray(), saltBytes, iteration.intValue(), keyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(AES_KEY_DERIVATION_ALGORITHM);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        // Re-wraps the derived bytes under the algorithm name "AES", because the factory's key
        // carries the PBKDF2 algorithm name, which the AES cipher does not take as its key type.
        return new SecretKeySpec(secretKey.getEncoded(), AES);
    }
    
    /**
     * Builds an AES key straight from the password's UTF-8 bytes, with no derivation step.
     */
    private static SecretKeySpec getKey(String myKey, int byteCount){
        try {
            byte[] key = myKey.getBytes(StandardCharsets.UTF_8);
            // Arrays.copyOf pads with zero bytes or cuts off extra bytes. For byteCount 16,
            // "secret" becomes 6 bytes plus 10 zeros, and a 20-byte password keeps only its first
            // 16 bytes, so passwords that differ only after that point give the same key.
            key = Arrays.copyOf(key, byteCount); // Ensuring the key is exactly byteCount bytes long
            SecretKeySpec secretKey = new SecretKeySpec(key, AES);
            return secretKey;
        }
        catch(Exception ex) {
        	throw new BuiltInFunctionException(Type.ERROR_ON_ENCRYPTION_KEY_GENERATION);
        }
    }
}
