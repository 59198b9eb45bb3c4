/*
 * Posts a problem report as JSON to the server's report path and turns the outcome into one of two
 * broadcasts. setActivity must run before getRepo_Response, because the activity supplies both the
 * server address string and the context that sends the broadcast. Each report builds a fresh
 * Retrofit client and enqueues the call, so the result arrives asynchronously through the
 * callback.
 */
package Retrofit;

import android.app.Activity;
import android.content.Intent;

import Struct.StructRepo;
import galvaria.orchestraoflights.R;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sends ReportProblem's report to the support server, whose address is the report_server_url
 * setting, and broadcasts BROADCAST_ACTION_PROBLEM_SUCCESS or BROADCAST_ACTION_PROBLEM_FAILED.
 */
public class HttpAPIwithRetrofit {
    /**
     * The one shared instance, created on first request and kept for the life of the process.
     */
    private static HttpAPIwithRetrofit httpAPIwithRetrofit;
    /**
     * Read both when the request is built and when the answer comes. The activity set at answer
     * time is the one that broadcasts.
     */
    private Activity activity;

    interface ReportService {
        /**
         * A relative path joined to the base URL. Retrofit requires that base URL to end in a
         * slash.
         */
        @POST("report")
        Call<ResponseBody> report(@Body StructRepo.Repo repo);
    }

    public static synchronized HttpAPIwithRetrofit getHttpAPIwithRetrofit() {
        if (httpAPIwithRetrofit == null) {
            httpAPIwithRetrofit = new HttpAPIwithRetrofit();
        }
        return httpAPIwithRetrofit;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void getRepo_Response(StructRepo.Repo repo) {
        ReportService service = new retrofit2.Retrofit.Builder()
                .baseUrl(activity.getString(R.string.report_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ReportService.class);
        service.report(repo).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any HTTP status outside 2xx counts as a failure, the same as a network error.
                sendResult(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors, timeouts and conversion failures all end here.
                sendResult(false);
            }
        });
    }

    private void sendResult(boolean success) {
        // Carries only the action. Receivers tell success from failure by its name.
        activity.sendBroadcast(new Intent(success ? "BROADCAST_ACTION_PROBLEM_SUCCESS" : "BROADCAST_ACTION_PROBLEM_FAILED"));
    }
}
