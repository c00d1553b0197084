/*
 * Maps objects to and from JSON, cursor rows and ContentValues by reflection, matching each field
 * declared by the class to a key or column of the same name. Outbound methods write every non-null
 * field as text, with dates in the pattern yyyy-MM-dd HH:mm:ss. Inbound methods pass that text
 * through typeConvert, which understands only String, int, Integer and Date. Both directions use
 * the same date pattern, so written dates parse back.
 */
package cn.pelriza.peanut.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectUtils {
	/**
	 * JSON转换成Object
	 * @param jsonObj 源JSONObject对象
	 * @param object 目标Object类
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws JSONException 
	 */
	public static Object jsonToObject(JSONObject jsonObj,Class<?> object) throws IllegalAccessException, InstantiationException, JSONException{
		// Class.newInstance needs an accessible no-argument constructor, and only fields declared
		// by this class, not inherited ones, are filled.
		Object instance = object.newInstance();
		Field[] fields = object.getDeclaredFields();
		for(Field f : fields){
			String fname = f.getName();
			Class<?> ftype = f.getType();
			
			// A key missing from the JSON leaves its field at the default; keys with no matching
			// field are ignored.
			if(jsonObj.has(fname)){
				// Each value is read as a string whatever its JSON type, so 12 becomes "12" before
				// typeConvert parses it.
				String value = jsonObj.getString(fname);
				Object valueObj = typeConvert(ftype.getName(),value);
				f.setAccessible(true);
				f.set(instance, valueObj);
			}
		}
		return instance;
	}
	
	/**
	 * 将Object转换成Json对象
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws JSONException
	 */
	public static JSONObject objectToJson(Object object) throws IllegalArgumentException, IllegalAccessException, JSONException{
		JSONObject json = new JSONObject();
		Field[] fields = object.getClass().getDeclaredFields();
		for(Field f : fields){
			String fname = f.getName();
			Class<?> ftype = f.getType();
			f.setAccessible(true);
			Object valueObj = f.get(object);
			// Null fields are left out of the JSON entirely.
			if(valueObj != null){
				if(ftype.getName().equals("java.util.Date")){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = (Date)valueObj;
					String valueString = format.format(date);
					json.put(fname, valueString);
				}
				else{
					// Numbers are stored as strings too: an Integer 5 becomes "5".
					json.put(fname, valueObj.toString());
				}
			}
		}
		return json;
	}
	
	/**
	 * 将数据库表记录转换成Object
	 * @param cursor Cursor
	 * @param object 目标Object类
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static Object dbRecordToObject(Cursor cursor,Class<?> object) throws IllegalAccessException, InstantiationException{
		Object instance = object.newInstance();
		Field[] fields = object.getDeclaredFields();
		for(Field f : fields){
			String fname = f.getName();
			Class<?> ftype = f.getType();
			// The cursor must already be on a row; columns without a matching field, and fields
			// without a column, are skipped.
			int columnIndex = cursor.getColumnIndex(fname);
			if(columnIndex != -1){
				String value = cursor.getString(columnIndex);
				Object valueObj = typeConvert(ftype.getName(),value);
				f.setAccessible(true);
				f.set(instance, valueObj);
			}
		}
		return instance;
	}
	
	public static ContentValues objectToContentValues(Object object) throws IllegalArgumentException, IllegalAccessException{
		ContentValues values = new ContentValues();
		Field[] fields = object.getClass().getDeclaredFields();
		for(Field f : fields){
			String fname = f.getName();
			Class<?> ftype = f.getType();
			f.setAccessible(true);
			Object valueObj = f.get(object);
			if(valueObj != null){
				if(ftype.getName().equals("java.util.Date")){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = (Date)valueObj;
					String valueString = format.format(date);
					values.put(fname, valueString);
				}
				else{
					// Every value goes in as a string, and SQLite's column affinity decides how it
					// is stored.
					values.put(fname, valueObj.toString());
				}
			}
		}
		return values;
	}
	
	/**
	 * 将字符串值转换成对应的值类型
	 * @param className 目标类型名
	 * @param value 字符串值
	 */
	private static Object typeConvert(String className,String value){
		Object result = null;
		// Null, the empty string and the text null all map to null, as does any field type not
		// listed below.
		if(value != null && (!"".equals(value)) && (!"null".equals(value))){
			if(className.equals("java.lang.String")){
				result = value;
			}
			else if(className.equals("int")){
				// Non-numeric text makes Integer.valueOf throw NumberFormatException, which
				// reaches the caller.
				result = Integer.valueOf(value);
			}
			else if(className.equals("java.lang.Integer")){
				result = Integer.valueOf(value);
			}
			else if(className.equals("java.util.Date")){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					// A date that doesn't match the pattern prints the error and yields null
					// instead of failing.
					date = format.parse(value);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				result = date;
			}
		}
		return result;
	}
}
