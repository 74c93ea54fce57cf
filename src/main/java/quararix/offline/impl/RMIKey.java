/*
 * Identifies a remote call by class name, method name and its parameters held as a JSON array
 * string, and renders it in toString() as a URL query of the form
 * className=...&methodName=...&params=....
 */
package quararix.offline.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.util.CommonErrorCode;

public class RMIKey{
	private String className;
	private String methodName;
	private String params;
	
	public RMIKey(String className,String methodName,Object ... params)
	{
		this.className = className;
		this.methodName = methodName;
		// Varargs are turned into a JSON array string at construction, so getParams() and
		// toString() both work from the same serialized text.
		this.params = JSONArray.fromArray(params).toString();
	}
	public RMIKey(String className,String methodName,JSONArray params)
	{
		this.className = className;
		this.methodName = methodName;
		this.params = params.toString();
	}
	public String getParams()
	{
		return this.params;
	}
	@Override
	public String toString()
	{
		try {
			// After URL-encoding, the params are adjusted: parentheses stay literal, spaces become
			// %20 instead of '+', and an escaped JSON slash (encoded %5C%2F) becomes a plain
			// encoded slash %2F.
			String urlParams = URLEncoder.encode(params,"UTF-8");
			urlParams = urlParams.replace("%28","(");
			urlParams = urlParams.replace("%29",")");
			urlParams = urlParams.replace("+","%20");
			urlParams = urlParams.replace("%5C%2F","%2F");

			return "className=" + URLEncoder.encode(className,"UTF-8") + "&methodName=" + URLEncoder.encode(methodName,"UTF-8") + "&params=" + urlParams;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR,e);
		}
	}
}
