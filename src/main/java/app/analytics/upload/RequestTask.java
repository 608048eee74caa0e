/*
 * Background task that runs HttpClient.execute with the caller's parser and passes the Result to a
 * ResponseCallback. A successful result passes its Response to onSuccess; otherwise onFailure gets
 * the optional response and error. The raw types let one task class serve any parser type, with
 * unchecked calls.
 */
package app.analytics.upload;

import android.os.AsyncTask;

public class RequestTask extends AsyncTask<Void, Void, HttpClient.Result<?>> {

    public final HttpClient client;
    public final HttpRequest request;
    public final ResponseParser<?> parser;
    public final ResponseCallback callback;

    public RequestTask(HttpClient client,
                HttpRequest request,
                ResponseParser<?> parser,
                ResponseCallback callback) {
        this.client = client;
        this.request = request;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public HttpClient.Result doInBackground(Void... params) {
        return client.execute(request, parser);
    }

    @SuppressWarnings ("unchecked")
    @Override
    public void onPostExecute(HttpClient.Result endResult) {
        if (endResult.success) {
            callback.onSuccess((Response<?>) endResult.value.get());
        } else {
            callback.onFailure(endResult.value, endResult.error);
        }
    }
}
