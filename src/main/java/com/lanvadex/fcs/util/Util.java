/*
 * Parses and prints rtmp, rtmpt and rtmps addresses, and dumps byte arrays as hex with a text
 * column. parseURI peels the string apart with split, which keeps the separator at the start of
 * the second piece. It then fills a URI whose fields equals, equalsIgnoreProto and toString read
 * back.
 */
package com.lanvadex.fcs.util;

/**
 * util functions
 */

public class Util
{
    public static URI parseURI(String uristr)
    {
        String tempstr = uristr;
        // The protocol must be one of the three rtmp forms; any other, or no colon at all, yields
        // null.
        String[] splits = split(tempstr, ":");
        URI uri = null;
        if ( splits == null )
        {
            uri = null;
        }
        else if ( !(splits[0].equals("rtmp") || splits[0].equals("rtmpt") ||  splits[0].equals("rtmps")) )
        {
            uri = null;
        }
        else
        {
            uri = new URI();
            uri.proto = splits[0];
            if (splits[0].equals("rtmps") )
            {
                uri.isSSL = true;
            }
            tempstr = splits[1].substring(1);
            if ( tempstr.startsWith("//") )
            {
                // A colon after the first "/" belongs to the application path, not the port.
                splits = split(tempstr, ":");
                if ( splits != null && splits[0].indexOf('/', 2) < 0 )
                {
                    uri.host = splits[0].substring(2);
                    tempstr = splits[1];
                }
                else
                {
                    // With no port, e.g. //host/app, the host is the text before the first slash
                    // and the rest is /app.
                    splits = split(tempstr.substring(2), "/");
                    if ( splits != null )
                    {
                        uri.host = splits[0];
                        tempstr = splits[1];
                    }
                }
            }
            if ( tempstr.startsWith(":") )
            {
                splits = split(tempstr.substring(1), "/");
                if ( splits != null )
                {
                    // A non-numeric port leaves port at -1 and parsing continues.
                    try { uri.port = Integer.parseInt(splits[0]); }
                    catch ( NumberFormatException exc ) { }
                    tempstr = splits[1];
                }
            }

            // Whatever remains must start with a slash; otherwise the whole result is null.
            if ( !tempstr.startsWith("/") )
            {
                uri = null;
            }
            else
            {
                uri.app = tempstr.substring(1);
            }
        }
        return uri;
    }

    public static String[] split(String string, String sep)
    {
        int pos = string.indexOf(sep);
        // The separator stays at the front of the second element, e.g. a:b split on a colon gives
        // a and :b.
        return pos < 0 ? null : new String[] { string.substring(0, pos), string.substring(pos) };
    }

    public static class URI
        implements Cloneable
    {
        public String proto; // protocol: rtmp, rtmpt, rtmps
        public String host; // host name
        public int port = -1; // port: given port
        public String app; // application + stream: test/sub
        public boolean isSSL = false;

        public boolean equals(Object object)
        {
            boolean result = false;
            if ( object instanceof URI )
            {
                URI other = (URI) object;
                // Two null protocols count as equal, as do two null hosts or two null apps in
                // equalsIgnoreProto.
                result = proto != null && other.proto != null ? proto.equals(other.proto) : proto == null && other.proto == null;
                result = result && equalsIgnoreProto(other);
            }
            return result;
        }

        public boolean equalsIgnoreProto(URI other)
        {
            return (host != null && other.host != null ? host.equals(other.host)
                        : host == null && other.host == null)
                      && port == other.port
                      && (app != null && other.app != null ? app.equals(other.app)
                                                               : app == null && other.app == null);
        }

        public String toString()
        {
            String result = proto + ":";
            result += host == null ? "" : "//" + host;
            result += port == -1 ? "" : ":" + port;
            result += "/" + app;
            return result;
        }
    }
    /**
     * print stuff out
     */
    public static void dump(byte[] bytes, int nbytes)
    {
        int NCHARS = 16;
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for ( int i = 0; i < nbytes; i++ )
        {
            String s = Integer.toString(bytes[i] & 0xFF, 16);
            if (s.length() < 2) s = "0" + s;
            sb.append(s + " ");
            // A row closes after every 16th byte or at the last byte, and k is the index where
            // that row began.
            if ( i % NCHARS == NCHARS-1 || i == nbytes -1 )
            {
                int k = (i / NCHARS) * NCHARS;
                if (k < 0)
                    continue;
                // Pads short rows so the text column lines up: a last row of 5 bytes ends at i%16
                // = 4 and gets 12 blanks of three spaces, while a full row gets 1.
                for ( int n = 0; n < NCHARS - (i % NCHARS); n++ )
                    sb.append("   ");
                sb.append(" |" + toText(bytes, k, i - k + 1) + "\n");
            }
        }

        System.out.println(sb);
    }

    public static String toText(byte[] bytes, int offset, int length)
    {
        StringBuffer sb = new StringBuffer(length);

        for ( int j = offset; j < offset + length; j++ )
        {
            char c = '.';

            try
            {
                char[] cs = new String(bytes, j, 1, "US-ASCII").toCharArray();
                // Only letters, digits, underscore and dollar are shown; bytes above 127 decode to
                // a replacement character and print as a dot, and any exception gives a question
                // mark.
                if (Character.isJavaIdentifierStart(cs[0]) || Character.isDigit(cs[0]))
                {
                    c = cs[0];
                }
            }
            catch ( Exception e )
            {
                c = '?';
            }

            sb.append(c);
        }

        return sb.toString();
    }

}
