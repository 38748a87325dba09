/*
 * Fetches one playlist's videos from the JSON API at apiBase using a blocking HTTP client,
 * collecting each video's title, publish time, thumbnail URL and view, like and comment counts.
 * The object is its own response handler: loadPlaylist sets stage 0 and requests playlist items,
 * which onSuccess turns into the videos map. Then, if any arrived, it sets stage 1 and requests
 * statistics for those ids, which onSuccess merges into the same entries. SyncHttpClient runs the
 * handler before get returns, so stage and succeeded can be read right after each request. The
 * static client, base URL and key are set up by the first instance and shared by all.
 */
package com.zensavan.shortcuthelper.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylist extends JsonHttpResponseHandler{
	private static String apiKey;
	private static String apiBase;
	
	/**
	 * Request names such as playlistItems are appended directly, so apiBase must already end where
	 * a resource name can follow.
	 */
	private static String buildUrl(String args) {
		return apiBase + args;
	}
	
	/**
	 * Every request carries the key parameter; null params are replaced by a fresh set first.
	 */
	private static RequestParams withKey(RequestParams params) {
		if(params == null) params = new RequestParams();
		params.put("key", apiKey);
		return params;
	}
	
	private static SyncHttpClient client;
	
	private static void initClient(Single services) {
		// Only the first constructor call creates the client and reads the base URL and key; later
		// instances reuse them even when given a different services.
		if(client == null) {
			client = new SyncHttpClient();
			apiBase = services.getString(R.string.YoutubePlaylist_apiBase);
			apiKey = services.getProvider().get2("484d58ba-f520-484b-a03c-5e5f28b95c6e");
		}
	}
	
	/**
	 * One playlist entry, keyed by videoId for AsyncDataList, that can be written to and read from
	 * an object stream with its thumbnail image.
	 */
	public static class YoutubeVideo implements AsyncDataList.KeyedItem, Externalizable{
		public String thumbnailUrl;
		
		public String videoId;
		public CharSequence title;
		public long publishedAt;
		
		public int viewCount;
		public int likeCount;
		public int commentCount;
		
		public int type = 1;
		
		public boolean selected;
		
		public Bitmap thumbnail;
		
		@Override
		public void prepare() {
		}

		@Override
		public Object getKey() {
			return videoId;
		}

		@Override
		public void readExternal(ObjectInput arg0) throws IOException {
			videoId = arg0.readUTF();
			title = arg0.readUTF();
			publishedAt = arg0.readLong();
			viewCount = arg0.readInt();
			commentCount = arg0.readInt();
			likeCount = arg0.readInt();
			selected = arg0.readBoolean();
			boolean loadImage = arg0.readBoolean();
			
			if(loadImage) {
				int num = arg0.readInt();
				int read = num;
				int off = 0;
				byte[] buffer = new byte[num];
				
				
				// A single read may return fewer bytes than asked, so it loops until num bytes are
				// in or the stream ends; e.g. num 1000 with a 600-byte first chunk moves off to
				// 600 and asks for 400 more.
				do{
					int chunkSize = arg0.read(buffer, off, read);
					if(chunkSize == -1) break;
					read -= chunkSize;
					off += chunkSize;
				}while(read > 0);
				
				thumbnail = BitmapFactory.decodeByteArray(buffer, 0, num);
			}
			else thumbnail = null;
		}

		@Override
		public void writeExternal(ObjectOutput arg0) throws IOException {
			arg0.writeUTF(videoId);
			arg0.writeUTF(title.toString());
			arg0.writeLong(publishedAt);
			arg0.writeInt(viewCount);
			arg0.writeInt(commentCount);
			arg0.writeInt(likeCount);
			arg0.writeBoolean(selected);
			// This flag tells readExternal whether a length and image bytes follow.
			arg0.writeBoolean(thumbnail != null);
			
			if(thumbnail != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				// PNG is lossless, so the quality argument 0 has no effect.
				thumbnail.compress(Bitmap.CompressFormat.PNG, 0, out);
				byte[] buffer = out.toByteArray();
				
				arg0.writeInt(buffer.length);
				arg0.write(buffer);
				out.close();
			}
		}
	}
	
	private Single services;
	
	public YoutubePlaylist(Single services) {
		this.services = services;
		
		initClient(services);
	}
	
	/**
	 * Maps videoId to its video; a fresh map replaces it at the start of each playlist load.
	 */
	private HashMap<String, YoutubeVideo> videos;
	
	/**
	 * Stage 0 handles the playlist response and stage 1 the statistics response; succeeded reports
	 * the outcome of the current stage.
	 */
	private int stage;
	private boolean succeeded;

	private Bitmap bitmap;
	
	public Bitmap loadBitmap(String url) {
		// Cleared first so that a failed request returns null rather than a previous image.
		bitmap = null;
		// Private or deleted videos carry no thumbnail.
		if(url == null) return null;
		// The synchronous client runs this callback before get returns, so bitmap already holds
		// the result on the return below.
		client.get(url, withKey(null), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				services.logger.warn(this, "Fail to load bitmap, status = "+statusCode+" error = "+throwable);
			}
		});
		return bitmap;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
		services.logger.warn(this, "Fail in youtube request, code = "+statusCode+" , throwable = "+error +" ,response="+response);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// A success status other than 200 is only logged, leaving succeeded false.
		if(statusCode == 200) {
			switch(stage) {
			case 0:
				videos = new HashMap<>();
				applyVideos(response);
				// An empty playlist counts as failure, so no statistics request follows.
				succeeded = videos.size() > 0;
				break;
			case 1:
				applyStatistics(response);
				break;
			}
		}
		else services.logger.warn(this, "Fail in youtube request, code = "+statusCode+" , response="+response);
	}
	
	private void applyStatistics(JSONObject response) {
		try {
			JSONArray videosArray = response.getJSONArray("items");
			
			JSONObject item;
			String id;
			JSONObject stats;
			
			YoutubeVideo video;
			
			for(int i=0;i<videosArray.length();i++) {
				item = (JSONObject) videosArray.get(i);
				
				// Statistics for an id not in the map are skipped.
				id = item.getString("id");
				
				stats = item.getJSONObject("statistics");
				
				video = videos.get(id);
				if(video != null) {
					video.viewCount = stats.optInt("viewCount");
					video.likeCount = stats.optInt("likeCount");
					video.commentCount = stats.optInt("commentCount");
				}
			}
			// Reached only if every item parsed. A missing counter is read as 0, while a malformed
			// item throws and leaves succeeded false, with the earlier items still updated.
			succeeded = true;
		} catch (JSONException e) {
			services.logger.logException("Fail to parse youtube statistics", e);
		}
	}
	
	private void applyVideos(JSONObject response) {
		try {
			JSONArray videosArray = response.getJSONArray("items");
			JSONObject item;
			JSONObject snippet;
			YoutubeVideo video;
			
			for(int i=0;i<videosArray.length();i++) {
				video = new YoutubeVideo();
				item = (JSONObject) videosArray.get(i);
				
				// A later item with the same videoId replaces the earlier one; a JSONException
				// stops the loop but keeps the entries already stored.
				snippet = item.optJSONObject("snippet");
				video.title = snippet.getString("title");
				video.publishedAt = parseDate( snippet.getString("publishedAt") );
				video.videoId = snippet.getJSONObject("resourceId").getString("videoId");
				JSONObject thumbnails = snippet.optJSONObject("thumbnails");
				JSONObject defaultThumb = thumbnails == null ? null : thumbnails.optJSONObject("default");
				// thumbnailUrl stays null when thumbnails or its default entry is missing, and
				// loadBitmap returns null for it.
				video.thumbnailUrl = defaultThumb == null ? null : defaultThumb.optString("url", null);
				
				videos.put(video.videoId, video);
			}
		} catch (JSONException e) {
			services.logger.logException("Fail to parse youtube videos", e);
		}
	}
	
	private static long parseDate(String text) {
		text = text.trim();
		// The trailing Z is stripped and the zone is set to UTC instead. Milliseconds are
		// optional; any parse failure yields 0.
		if(text.endsWith("Z"))text = text.substring(0, text.length()-1);
		SimpleDateFormat format = new SimpleDateFormat(text.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text).getTime();
		} catch (ParseException e) {
		}
		return 0;
	}
	
	public ArrayList<YoutubeVideo> getVideos(){
		// The order follows HashMap iteration, not playlist order; the list is new, but its
		// elements are the same objects held in the map.
		ArrayList<YoutubeVideo> list = new ArrayList<>();
		
		for(String key : videos.keySet()) {
			list.add(videos.get(key));
		}
		
		return list;
	}

	public boolean loadPlaylist(String id) {
		
		stage = 0;
		succeeded = false;
		
		// maxResults caps the result at 50 items, and fields trims the response to the snippet
		// parts applyVideos reads.
		RequestParams params = new RequestParams("part", "snippet", "playlistId", id, "maxResults", "50", "fields", "items(snippet(publishedAt,resourceId/videoId,thumbnails/default,title))");

		sendRequest("playlistItems", params, this);
		
		if(succeeded) {
			succeeded = false;
			stage = 1;

			StringBuilder ids = new StringBuilder();
			// All ids are joined by commas, e.g. a,b,c, and sent in one statistics request.
			for(String key : videos.keySet()) {
				if(ids.length() > 0) ids.append(',');
				ids.append(key);
			}

			params = new RequestParams("part", "statistics", "id", ids.toString(), "maxResults","50", "fields","items(id,statistics)");
			sendRequest("videos", params, this);
		}
		
		// True only when both stages succeeded.
		return succeeded;
	}

	private static void sendRequest(String request, RequestParams params, AsyncHttpResponseHandler handler) {
		// Both calls from loadPlaylist pass this object as the handler, so onSuccess dispatches on
		// stage.
		params = withKey(params);
		
		client.get(buildUrl(request), params, handler);
	}
}
