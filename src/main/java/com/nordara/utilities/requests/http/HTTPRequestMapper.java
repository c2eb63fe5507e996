/*
 * Parses a raw HTTP request header into a method, a path and an Accept list. The first line gives
 * the method and the path, with a leading slash stripped and anything from the first colon cut
 * off. Each later line goes through parseHeader, and the trimmed path seeds a URLMapperItem.
 */
package com.nordara.utilities.requests.http;

import com.nordara.utilities.requests.URLMapperItem;

public class HTTPRequestMapper {
	
	private String url;
	private HTTPRequestType requestType;
	private URLMapperItem nextItem;
	private String[] acceptList;
	
	public HTTPRequestMapper(String requestHeader) {
		String[] lines = requestHeader.split("[\\r\\n]+");
		
		if(lines.length > 0) {
			url = parseFirstLine(lines[0]);
			url = url.indexOf("/") == 0?url.substring(1, url.length()):url;
			url = url.indexOf(":") > 0?url.substring(0, url.indexOf(":")):url;
			
			for(int i = 1; i < lines.length; i++) {
				parseHeader(lines[i]);
			}
			
			nextItem = new URLMapperItem(url);
		} else {
			requestType = HTTPRequestType.UNKOWN;
		}
	}
	
	/**
	 * For "GET /live/cam1 HTTP/1.1", "HTTP/" starts at 15, so the path is characters 4 to 13,
	 * "/live/cam1". An unknown method keeps start 0 and returns the line up to the version, and a
	 * line without "HTTP/1." gives an empty string.
	 */
	private String parseFirstLine(String firstLine) {
		int urlStartPos = 0;
		int urlEndPos = 0;

		if(firstLine.indexOf("HTTP/1.") > 0) {
			urlEndPos = firstLine.indexOf("HTTP/")-1;
			
			if(firstLine.indexOf("GET") == 0) {
				requestType = HTTPRequestType.GET;
				urlStartPos = 4;
			} else if(firstLine.indexOf("POST") == 0) {
				requestType = HTTPRequestType.POST;
				urlStartPos = 5;
			} else if(firstLine.indexOf("PUT") == 0) {
				requestType = HTTPRequestType.PUT;
				urlStartPos = 4;
			} else if(firstLine.indexOf("DELETE") == 0) {
				requestType = HTTPRequestType.DELETE;
				urlStartPos = 7;
			} else {
				requestType = HTTPRequestType.UNKOWN;
			}
			
		} else {
			requestType = HTTPRequestType.UNKOWN;
			//not an HTTP/1.x request line
		}
		
		return firstLine.substring(urlStartPos, Math.max(urlStartPos, urlEndPos));
	}
	
	/**
	 * Header names match case-insensitively up to the first colon; a repeated Accept header
	 * replaces the earlier list.
	 */
	public void parseHeader(String header) {
		int colonPos = header.indexOf(":");
		
		if(colonPos > 0) {
			String headerName = header.substring(0, colonPos).toLowerCase();
			String headerValue = header.substring(colonPos+1).trim();
			
			switch(headerName) {
				case "accept":
					acceptList = headerValue.split(",");
				break;		
			}
		}
	}
	
	public URLMapperItem getNextItem() {
		return nextItem;
	}
	
	public HTTPRequestType getRequestType() {
		return requestType;
	}

	public String getURL() {
		return url;
	}
	
	/**
	 * Entries are compared exactly as split on commas, so "text/html, video/mp4" yields "
	 * video/mp4" with a leading space, and quality parameters stay attached.
	 */
	public Boolean checkAcceptFormat(String format) {
		if(acceptList != null) {
			for(int i = 0; i < acceptList.length; i++){
				if(acceptList[i].equals(format))	{
					return true;
				}
			}
			return false;
		} else {
			//accept header not defined, using catch-all
			return true;
		}
	}
	
}
