/*
 * POSTs a form-encoded or JSON body through one shared HttpClient and returns the response text.
 * Any status outside 2xx is turned into an IOException that names the code and the URL.
 */
package com.ai.ipu.server.contract.job.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>Title: HttpServiceUtil</p>
 * <p>Description: 调用外部HTTP服务（ES统计服务、短信服务）</p>
 */
public class HttpServiceUtil {

	/**
	 * Shared by every call. It speaks HTTP/1.1 and gives up connecting after 10 seconds.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	/**
	 * 以表单方式POST，返回响应内容
	 */
	public static String sendPost(String url, Map<String, String> params, Charset charset)
			throws IOException, InterruptedException {
		// Keys and values are URL-encoded in the given charset and joined with '&'. Example: {a:
		// "x y"} gives a=x+y. An empty map gives an empty body.
		String body = params.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), charset) + "=" + URLEncoder.encode(e.getValue(), charset))
				.collect(Collectors.joining("&"));
		return post(url, "application/x-www-form-urlencoded; charset=" + charset.name(), body, charset);
	}

	/**
	 * 以JSON方式POST，返回响应内容
	 */
	public static String sendPostRequest(String url, Map<String, Object> params, Charset charset)
			throws IOException, InterruptedException {
		// fastjson serializes the map to the JSON body.
		return post(url, "application/json; charset=" + charset.name(), JSON.toJSONString(params), charset);
	}

	private static String post(String url, String contentType, String body, Charset charset)
			throws IOException, InterruptedException {
		// Each request may take at most 30 seconds, apart from the connect timeout.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body, charset))
				.build();
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(charset));
		// Integer division groups the status codes. 200 and 204 pass, while 302, 404 and 500
		// throw.
		if (response.statusCode() / 100 != 2) {
			throw new IOException("HTTP " + response.statusCode() + " from " + url);
		}
		return response.body();
	}

}
