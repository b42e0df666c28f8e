package cz.melleza.grada.ebookreader.services;

import android.text.Html;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches one HTML document and tags each hit with the number of the last segment marker seen
 * before it.
 */
public class EpubSearchService
{
    /**
     * Starts at the caller's value, so hits before the first marker keep the segment passed in.
     */
    int lastSegment = 0;

    public List<Pair<Integer, String>> search(int startingAtSegment, InputStream inputStream, String query) throws IOException {
        lastSegment = startingAtSegment;

        String bodyHtml = convertStreamToString(inputStream);

        String bodyText = getBodyAsTextWithSegmentPlaceHolders(bodyHtml);

        return getAllMatchesInDocument(bodyText, query);
    }

    // Replaces segment spans with "--DATA:<n>--" markers and drops the social DRM blocks before converting to text
    private String getBodyAsTextWithSegmentPlaceHolders(String bodyHtml) throws IOException {
        // Segment spans are replaced before Html.fromHtml because the text conversion drops span
        // ids.
        String bodyText = Html.fromHtml(bodyHtml.replaceAll("(?i)<(\\s)*span(\\s)*id(\\s)*=(\\s)*\\\"segment-([0-9]+)\\\".*?<(\\s)*/(\\s)*span(\\s)*>" , "--DATA:$5--")
                .replaceAll("(?im)(<(\\s)*span(\\s)*((style(\\s)*=(\\s)*\\\"(\\s)*display(\\s)*:(\\s)*none(\\s)*\\\")|(\\s)*)(\\s)*class(\\s)*=(\\s)*\\\"hiddensocialdrm\\\"(.|\\n)*?<(\\s)*/(\\s)*span(\\s)*>)|(<(\\s)*p(\\s)*class(\\s)*=(\\s)*\\\"(longsocialdrm|socialdrm)\\\"(.|\\n|\\r)*?<(\\s)*/(\\s)*p(\\s)*>)", "")).toString();
        // No-break spaces (&nbsp;) count as spaces, so a query typed with a plain space finds them.
        return bodyText.trim().replaceAll("[\\s\u00A0]+", " ");
    }

    private List<Pair<Integer, String>> getAllMatchesInDocument(String document, String query) {

        List<Pair<Integer, String>> searchResults = new ArrayList<Pair<Integer, String>>();

        String normalizedDocument = Normalizer.normalize(document, Normalizer.Form.NFD);
        // Decomposing and then dropping the combining marks strips accents, so č matches c, and
        // keeps every other character where it was for the excerpt below. The query loses its
        // accents too.
        normalizedDocument = normalizedDocument.replaceAll("\\p{M}", "");

        query = Normalizer.normalize(query, Normalizer.Form.NFKD);
        query = query.replaceAll("[^\\p{ASCII}]", "");

        // At each position a marker is tried before a hit. A hit carries up to 30 characters of
        // context before the query and 80 after, none of it across a marker, so every marker
        // updates the segment.
        String pattern = "(?i)(--DATA:([0-9]+)--)|(\\s*(?:(?!--DATA:).){0,30}" + Pattern.quote(query) + "(?:(?!--DATA:).){0,80}\\s*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(normalizedDocument);

        while(m.find())
        {
            String segment = m.group(2);

            if(segment != null)
            {
                // Only markers matched on their own update the segment for the hits that follow.
                lastSegment = Integer.parseInt(segment);
                continue;
            }

            String matchedValue = m.group(3);

            if(matchedValue != null)
            {
                int startIndex = m.start(3);
                int endIndex = startIndex + matchedValue.length();

                // Matches are found in the accent-free text, the excerpt is taken from the original text
                String match = document.substring(startIndex, endIndex);

                searchResults.add(new Pair<Integer, String>(lastSegment , match.replaceAll("--DATA:([0-9]+)--", "")));
            }
        }

        return searchResults;
    }

    /**
     * Reads with the platform default charset and turns every line ending into \n.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
