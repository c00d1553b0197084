/*
 * File helpers that report failure through their return values; writeFileContent alone lets
 * IOException escape.
 */
package cn.pelriza.peanut.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
	
	/**
	 * 判断文件夹是否存在，如果不存在则创建
	 */
	public static boolean isFolderExists(String strFolder){ 
		File file = new File(strFolder); 
		// Returns true if the folder already exists, or if mkdirs created it along with any
		// missing parents.
		if (!file.exists()) {
			if (file.mkdirs()) { 
				return true; 
			} else{
				return false; 
			} 
		}
		return true;
	}
	
	public static String readFileContent(String fileName) {
		File file = new File(fileName);
		BufferedReader read;
		StringBuffer fileContent = new StringBuffer();
		if(!file.exists()) {
			return "";
		}
		
		try {
			read = new BufferedReader(new FileReader(file));
			String tempString;
			// readLine strips line terminators, so a file holding the lines a and b comes back as
			// ab.
			while((tempString = read.readLine()) != null) {
				fileContent.append(tempString);
			}
			read.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A read error returns the same empty string as a missing file, so callers can't tell
			// the two apart.
			return "";
		}
		return fileContent.toString();
	}
	
	public static boolean writeFileContent(String fileName, String content) throws IOException {
		File file = new File(fileName);
		BufferedWriter writ;
		String parentPath = file.getParent();
		if(!isFolderExists(parentPath)) {
			return false;
		}
		if(!file.exists()) {
			file.createNewFile();
		}
		
		// FileWriter truncates existing content, so the file is overwritten, not appended.
		writ = new BufferedWriter(new FileWriter(file));
		writ.write(content);
		writ.close();
		return true;
	}
	
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		if(file.exists()) {
			return file.delete();
		}
		// An absent file counts as deleted.
		return true;
	}
}
