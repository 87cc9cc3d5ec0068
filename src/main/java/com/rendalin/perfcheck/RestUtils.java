/*
 * Builds Elasticsearch index and search requests, logging listeners and a client for a node on
 * localhost port 9200. Quartile and mean writes use fixed document ids, so each write replaces one
 * stored document. Outlier writes carry no id, so each one adds a new document. The listeners keep
 * no state and print only when Config.LOG is set, and the searches read back all outliers or one
 * document chosen by index and id.
 */
package com.rendalin.perfcheck;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskListener;
import org.elasticsearch.xcontent.XContentType;

public class RestUtils {

  /**
   * Index names and ids shared by the write and search builders below; QUART_ID and MEAN_ID are
   * the fixed ids that later writes overwrite.
   */
  public static final String QUART_INDEX = "quartiles";
  public static final String QUART_ID = "quarts";
  public static final String MEAN_INDEX = "means";
  public static final String MEAN_ID = "means";
  public static final String OUTLIERS_INDEX = "outliers";

  /**
   * The json string becomes the document body unchanged, so the caller must supply valid JSON;
   * indexing again under the same id replaces the stored quartiles.
   */
  public static IndexRequest createQuartileWriteRequest(String json) {
    IndexRequest request = new IndexRequest(QUART_INDEX, "_doc", QUART_ID);
    request.source(json, XContentType.JSON);
    return request;
  }

  public static IndexRequest createMeansWriteRequest(String json) {
    IndexRequest request = new IndexRequest(MEAN_INDEX, "_doc", MEAN_ID);
    request.source(json, XContentType.JSON);
    return request;
  }

  /**
   * No id is given, so Elasticsearch generates one and each request adds a separate document with
   * the same fixed body.
   */
  public static IndexRequest getRequest() {
    IndexRequest req = new IndexRequest("anomalies", "as");

    req.source("{\"1\" : 0}".getBytes(StandardCharsets.UTF_8), XContentType.JSON);
    return req;
  }

  public static TaskListener<ActionResponse> getTaskListener() {
    return new TaskListener<ActionResponse>() {
      @Override
      public void onResponse(Task task, ActionResponse response) {

        if (Config.LOG) System.out.println("RESPONSE");
      }

      @Override
      public void onFailure(Task task, Exception e) {
        if (Config.LOG) System.out.println("FAILURE " + e.getMessage());
      }
    };
  }

  /**
   * Generic listener for any response type; success and failure are only logged.
   */
  public static <T> ActionListener<T> getGeneralActionListener() {
    return new ActionListener<T>() {
      @Override
      public void onResponse(T t) {
        if (Config.LOG) System.out.println("THIS OK");
      }

      @Override
      public void onFailure(Exception e) {
        if (Config.LOG) System.out.println("THIS FAIL " + e.toString());
      }
    };
  }

  public static ActionListener<IndexResponse> getActionListener() {
    return new ActionListener<IndexResponse>() {
      @Override
      public void onResponse(IndexResponse indexResponse) {
        if (Config.LOG) System.out.println("THIS OK");
      }

      @Override
      public void onFailure(Exception e) {
        if (Config.LOG) System.out.println("THIS FAIL " + e.toString());
      }
    };
  }

  /**
   * Returns a new client on each call; it holds connections, so the caller owns it and should
   * close it when done.
   */
  public static RestHighLevelClient restHighLevelClient() {

    // Credentials from Config apply to every host and realm through the HTTP client callback; a
    // HttpHost with no scheme defaults to http.
    if (Config.SECURED) {
      if (Config.LOG) System.out.println("SECURED CLIENT CREATED");
      final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(Config.USERNAME, Config.PASSWORD));

      RestClientBuilder builder = RestClient.builder(
              new HttpHost("localhost", 9200))
              .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                  return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
              });

      return new RestHighLevelClient(builder);
    } else {
      return new RestHighLevelClient(
              RestClient.builder(
                      new HttpHost("localhost", 9200, "http")));
    }
  }

  // Escapes backslashes and quotes so the value stays inside its JSON string.
  private static String escapeJson(String value) {
    // A null key returns null, which the concatenation below writes as the word null inside the
    // quotes.
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  public static IndexRequest createAnomIndexRequest(String key, Integer val, boolean firstInHour) {
    IndexRequest request = new IndexRequest(OUTLIERS_INDEX, "_doc");

    // A new formatter on each call, so no SimpleDateFormat instance is shared; the literal Z holds
    // because the zone is UTC.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    String safeKey = escapeJson(key);
    // Every field is a one-element array: the key fills both keyword and metric, and firstInHour
    // becomes the string "true" or "false". A null val throws here, and a key a"b is written as
    // a\"b.
    String jsonString = "{\"@timestamp\": [\"" + dateFormat.format(new Timestamp(System.currentTimeMillis())) + "\"],\"keyword\": [\"" + safeKey + "\"],\"metric\": [\"" + safeKey + "\"],\"firstInHour\": [\"" + firstInHour + "\"],\"outlier\": [" + val.toString() + "]}";

    request.source(jsonString, XContentType.JSON);
    return request;
  }

  /**
   * The caller picks index and id, so repeating an id replaces that document.
   */
  public static IndexRequest createModelRequest(String json, String id, String index) {
    IndexRequest req = new IndexRequest(index, "_doc", id);
    req.source(json, XContentType.JSON);

    return req;
  }

  public static ActionListener<SearchResponse> getSearchListener() {
    return new ActionListener<SearchResponse>() {
      @Override
      public void onResponse(SearchResponse searchResponse) {

        SearchHit[] searchHits = searchResponse.getHits().getHits();

        for (SearchHit hit : searchHits) {
          if (Config.LOG) System.out.println("HIT " + hit.getSourceAsString());
        }
      }

      @Override
      public void onFailure(Exception e) {
        if (Config.LOG) System.out.println("THIS FAIL " + e.toString());
      }
    };
  }

  /**
   * Match-all over the outliers index; no size is set, so the server's default number of hits
   * comes back.
   */
  public static SearchRequest createSearchRequest() {

    SearchRequest searchRequest = new SearchRequest(new String[]{OUTLIERS_INDEX});
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.query(QueryBuilders.matchAllQuery());
    searchRequest.source(searchSourceBuilder);

    return searchRequest;
  }

  /**
   * A term query on _id matches at most one document in the given index.
   */
  public static SearchRequest createSearchRequest(String index, String id) {
    SearchRequest searchRequest = new SearchRequest(new String[]{index});
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    sourceBuilder.query(QueryBuilders.termQuery("_id", id));
    searchRequest.source(sourceBuilder);

    return searchRequest;
  }

}
