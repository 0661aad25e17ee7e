/*
 * Sends a url to a randomly chosen extractor server as a form POST and returns the response body
 * as a task. Each call to get picks a server from Bootstrap.extractors, builds a new Retrofit
 * instance for it and creates a fresh IAPI proxy. The static retrofit and builder fields therefore
 * hold whichever server the last call chose.
 */
package lib.mediafinder;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class ExtractorApi { 
    private static Retrofit retrofit;
    private static Retrofit.Builder builder;
    
    private static IAPI getAPI(){
      String server = getRandomServer();
      if(server == null)
        return null;

      Log.i("ExtractorApi", server);
      changeApiBaseUrl(server);
      if(builder == null)
        return null;

        retrofit = builder.build();
      return retrofit.create(IAPI.class);
    }

    static Random random = new Random();

    /**
     * nextInt(length) already gives 0 to length-1, e.g. 0, 1 or 2 for three servers. A null or
     * empty array gives null, so get resolves with null.
     */
    static String getRandomServer(){
      String[] servers = Bootstrap.extractors;

      if(servers == null)
        return null;

      final int length = servers.length;
      if(length > 0)
      { return servers[random.nextInt(length) % length];  }
      return  null;
    }

    public static void changeApiBaseUrl(String newApiBaseUrl) {
        builder = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(newApiBaseUrl);
      }

      public interface IAPI{
        @FormUrlEncoded
        @POST("/get") Call<String> get(@Field("url") String url);
        
      }
      
      public static Task<String> get(String url){
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        if(api == null)
          return Task.forResult(null);
        
        api.get(url).enqueue(new Callback<String>() {
          @Override
          public void onResponse(Call<String> call, Response<String> response) {
            // Only a 2xx response yields the body. Any other status or a transport failure faults
            // the task.
            if(response.isSuccessful())
              taskCompletionSource.setResult(response.body());
            else
              taskCompletionSource.setError(null);
          }
  
          @Override
          public void onFailure(Call<String> call, Throwable t) {
            taskCompletionSource.setError(new Exception(t));
          }
        });
        
        return taskCompletionSource.getTask();
      }
}
