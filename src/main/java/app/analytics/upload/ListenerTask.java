/*
 * Runs one request through HttpClient.execute with the string parser in the background, then
 * reports to a StringResponseCallback. Before the result leaves the background thread,
 * convertResult rebuilds its Response as a StringResponse with the same status, body and headers.
 * It keeps the success flag and error unchanged. onPostExecute then calls onSuccess with the
 * response, or onFailure with the optional response and error.
 */
package app.analytics.upload;

import android.os.AsyncTask;

import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public class ListenerTask extends AsyncTask<Void, Void, HttpClient.Result<String>> {

    public final HttpClient client;
    public final HttpRequest request;
    public final StringResponseCallback listener;

    public ListenerTask(HttpClient client, HttpRequest request, StringResponseCallback listener) {
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public HttpClient.Result doInBackground(Void... params) {
        return convertResult(client.execute(request, ResponseParser.STRING_PARSER));
    }

    @Override
    public void onPostExecute(HttpClient.Result<String> endResult) {
        if (endResult.success) {
            listener.onSuccess(endResult.value.get());
        } else {
            listener.onFailure(endResult.value, endResult.error);
        }
    }

    /**
     * An absent value stays absent. The Result constructor's rule still holds, because success and
     * error are copied unchanged.
     */
    private HttpClient.Result<String> convertResult(HttpClient.Result<String> input) {

        Optional<Response<String>> strResponse;
        if (input.value.isAbsent()) {
            strResponse = Absent.INSTANCE;
        } else {
            Response<String> resp = input.value.get();
            strResponse = new Present<>(new StringResponse(resp.statusCode, resp.body, resp.headers));
        }
        return new HttpClient.Result<>(input.success, strResponse, input.error);
    }
}
