/*
 * Wraps a Retrofit error and, while it is being constructed, decodes the HTTP response body into
 * an array of model errors that callers read through getErrors. The copying constructor hands the
 * source error's fields to the full constructor, passing no converter, and the full constructor
 * does the parsing.
 */
package retrofit;

import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.client.Response;
import retrofit.converter.Converter;

public class LanravoError extends RetrofitError {

    /**
     * Stays null when the response or body is absent, or when the body cannot be read or parsed.
     */
    private com.lanravo.model.Error[] errors;

    public com.lanravo.model.Error[] getErrors() {
        return errors;
    }


    public LanravoError(RetrofitError e) {
        this(e.getMessage(), e.getUrl(), e.getResponse(), null, e.getSuccessType(), e.getKind(), e.getCause());
    }

    LanravoError(String message, String url, Response response, Converter converter, Type successType, Kind kind, Throwable exception) {
        super(message, url, response, converter, successType, kind, exception);

        try {
            // Reads the body stream directly as a JSON array. A missing response or body surfaces
            // as a NullPointerException from this call chain.
            errors = Lanravo.GSON.fromJson(new InputStreamReader(getResponse().getBody().in()), com.lanravo.model.Error[].class);
        } catch (IOException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Could not parse errors");
        } catch (NullPointerException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", "RetrofitError null, probably caused by timeout");
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", "New retrofit error...");
            e.printStackTrace();
        }
    }
}
