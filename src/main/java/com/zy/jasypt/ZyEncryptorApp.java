/*
 * Interactive console tool that encrypts and decrypts text through a KMS service. The static block
 * loads the KMS settings from kms.properties and registers them as the shared configuration before
 * main runs, so every KmsApi call made from the menu finds them in place. main then loops, reading
 * a command and dispatching to the encrypt or decrypt prompt. Plaintext is UTF-8 encoded and then
 * Base64 encoded before it is sent, and the data returned by decrypt is Base64 decoded back into
 * UTF-8 text.
 */
package com.zy.jasypt;

import com.zy.jasypt.kms.JacksonSerializer;
import com.zy.jasypt.kms.KmsApi;
import com.zy.jasypt.kms.KmsConfiguration;
import com.zy.jasypt.kms.bean.KmsDecryptedData;
import com.zy.jasypt.kms.bean.KmsEncryptedData;
import com.zy.jasypt.utils.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Scanner;

public class ZyEncryptorApp {

	static String encodedPwd = null;
	static Scanner userInput;

	static Properties kmsProps = new Properties();
	

	static {
		// A kms.properties file in the working directory takes precedence over the one on the
		// classpath.
		InputStream is = null;
		try{
			File file = new File("./kms.properties");
			if(!file.exists()){
				System.out.println("----  KMS FILE NOT EXISTS ----\n");
			}else{
				is = new FileInputStream(file);
				
			}
		}catch(FileNotFoundException e){}
		
		// Only reached with a null stream when the working-directory file is absent, so the
		// classpath copy is a fallback.
		if(is == null){
			is = ZyEncryptorApp.class.getResourceAsStream("/kms.properties");
		}
		
		if (is != null) {
			try{
				kmsProps.load(is);
				// print the loaded settings without the app key
				Properties shownProps = new Properties();
				shownProps.putAll(kmsProps);
				if(shownProps.containsKey("appKey")) {
					shownProps.setProperty("appKey", "******");
				}
				System.out.println("----  KMS PROPERTIES ----\n" + shownProps);
				
				// config() stores this object in the static slot that KmsRequestInvoker reads on
				// every request, and the serializer must be set first because the invoker calls it
				// without a null check.
				KmsConfiguration cfg = new KmsConfiguration();
				cfg.setJsonSerializer(new JacksonSerializer());
				cfg.config(kmsProps);
			}catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
		
		userInput = new Scanner(System.in);

		String secretKey = null;
		int model = 0;

		while(true) {
			String str = "\n========= property security tool =========\n Please select command:\n";
			

			str += " 4 - Kms encrypt \n";
			str += " 5 - Kms decrypt\n";

			str += " q - Exit.\n==========================================";
			
			System.out.println(str);
			
			// Any input other than q, exit, 4 or 5 just redisplays the menu.
			String cmd = userInput.nextLine();
			if(("q".equalsIgnoreCase(cmd) || "exit".equalsIgnoreCase(cmd))) {
				return;
			}
			
			if("4".equals(cmd)) {
				ZyEncryptorApp.kmsEncryptText();
				continue;
			}
			if("5".equals(cmd)) {
				ZyEncryptorApp.kmsDecryptText();
				continue;
			}

		}
	}
	
	private static void kmsEncryptText() {
		if(kmsProps == null || kmsProps.isEmpty()) { //props file is required.
			System.out.println("Please config kms.properties!");
			return;
		}
		
		System.out.println("Please input keyCode 、data (not base64) and algorithmParam(default:SM4/ECB/PKCS7Padding),split by ',' or ' '");
		String text = userInput.nextLine();
		// The input "k1, hello SM4/CBC/PKCS7Padding" splits into ["k1", "hello",
		// "SM4/CBC/PKCS7Padding"], so the data itself cannot contain commas or whitespace.
		String[] parts =  text.split("[,\\s]+");
		// With fewer than two parts the method calls itself to prompt again, and it only returns
		// once a line with at least two parts is entered.
		if(parts.length < 2) {
			kmsEncryptText();
			return;
		}
		KmsEncryptedData encData = KmsApi.encryptText(parts[0], parts.length > 2 ? parts[2]: "SM4/ECB/PKCS7Padding", DigestUtils.encodeBase64(parts[1].getBytes(Charset.forName("UTF-8"))));
		System.out.println("------ Kms encoded data ------\niv:" + encData.getIv() + "\nencData:" + encData.getEncData());
	}

	private static void kmsDecryptText() {
		if(kmsProps == null || kmsProps.isEmpty()) { //props file is required.
			System.out.println("Please config kms.properties!");
			return;
		}
		
		System.out.println("Please input keyCode 、encData、iv(default null) and algorithmParam(default:SM4/ECB/PKCS7Padding),split by ',' or ' '");
		String text = userInput.nextLine();
		String[] parts =  text.split("[,\\s]+");
		if(parts.length < 2) {
			kmsDecryptText();
			return;
		}
		// Parts are keyCode, encData, iv, algorithm in that order, so choosing an algorithm also
		// requires giving an iv, while three parts set the iv and keep the default algorithm.
		KmsDecryptedData data = KmsApi.decryptText(parts[0], parts.length > 3 ? parts[3]: "SM4/ECB/PKCS7Padding", parts.length > 2 ? parts[2] : null, parts[1]);
		String decodedBase64 = new String(DigestUtils.decodeBase64(data.getData()), Charset.forName("UTF-8"));
		System.out.println("------ Kms decoded data ------\n" + decodedBase64);
	}
	
	/**
	 * Reads the whole file in 128-byte chunks and decodes it with the platform default charset.
	 */
	private static String readFileString(String path) throws IOException {
		InputStream in = new FileInputStream(new File(path));
		byte[] bytes = new byte[128];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 0;
		while((len = in.read(bytes)) != -1) {
			out.write(bytes, 0, len);
		}
		return new String(out.toByteArray());
	}
}
