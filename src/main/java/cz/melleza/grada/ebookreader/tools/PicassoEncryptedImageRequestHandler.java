/*
 * Handles Picasso requests whose URI uses the encrypted image scheme by turning the rest of the
 * URI into a lowercased path and opening it through EPubService.getEPubFileStream.
 */
package cz.melleza.grada.ebookreader.tools;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import cz.melleza.grada.ebookreader.services.EPubService;
import cz.melleza.grada.ebookreader.rest.BookportConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class PicassoEncryptedImageRequestHandler extends RequestHandler {
    EPubService ePubService;

    public PicassoEncryptedImageRequestHandler(EPubService ePubService) {
        this.ePubService = ePubService;
    }

    @Override public boolean canHandleRequest(Request data) {
        return BookportConstants.ENCRYPTED_PDF_IMAGE_SCHEME.equals( data.uri.getScheme() );
    }

    /**
     * For a URI whose scheme-specific part is //Images/Cover.JPG the two slashes are dropped,
     * giving images/cover.jpg; new URI also decodes percent escapes.
     */
    private String getUriWithoutScheme(String uri) throws URISyntaxException {
        URI result = new URI(uri);
        String path = result.getSchemeSpecificPart();

        if(path.startsWith("//"))
            path = path.substring(2);
        else if(path.startsWith("//"))
            path = path.substring(1);

        return path.toLowerCase();
    }

    /**
     * Any failure is rethrown as an IOException, and the stream is reported to Picasso as loaded
     * from disk.
     */
    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
            InputStream result;
            try {
                String uri = getUriWithoutScheme(request.uri.getEncodedSchemeSpecificPart());
                result = ePubService.getEPubFileStream(new File(uri));
            }
            catch (Exception e){
                throw new IOException(e);
            }

            return new Result(result, Picasso.LoadedFrom.DISK);
    }
}
