/*
 * Assembles http URLs from a host, a document path and a table of query parameters, and
 * percent-encodes names and values byte by byte. Parameters live in a Hashtable, so a repeated
 * name replaces the earlier value. Their order in the URL follows the table's enumeration rather
 * than the order of addParam calls. appendLanguageKeys is a separate static step: it fills
 * language placeholders into an already built URL and then resolves further placeholders through
 * UrlConfig.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class to construct HTTP URLs with query parameters
 */
public final class UrlBuilder
{
   private String scheme = "http";
   private String host;
   private String document;
   private boolean utf8Encoding = false;
   private Hashtable params = new Hashtable();

   public UrlBuilder(String host, String document)
   {
      this.host = host;
      this.document = document;
   }

   /**
    * Set new param
    */
   public final void addParam(String name, String value)
   {
      // Hashtable.put rejects a null name or value with a NullPointerException; buildUrl also
      // reads every value's length.
      params.put(name, value);
   }

   /**
    * Remove param
    */
   public final void removeParam(String name)
   {
      params.remove(name);
   }

   /**
    * builds an URL
    * @param haspost true to encode the parameters as UTF-8
    * @return the built url
    */
   public final String buildUrl(boolean haspost)
   {
      StringBuffer sb = new StringBuffer(this.scheme);
      sb.append("://");
      // With a host, a slash is added only when the document does not start with one, so the
      // document must then be non-empty; without a host the document follows "://" directly.
      if (host != null) {
         sb.append(this.host);
         if(this.document.charAt(0) != '/')  
            sb.append("/");
      }
      sb.append(this.document);
      Enumeration enu = this.params.keys();

      if (params.size() > 0) { sb.append('?'); }

      while (enu.hasMoreElements())
      {
         String key = (String) enu.nextElement();
         String value = (String) this.params.get(key);
         sb.append(encodeParam(key, haspost));
         if (value.length() > 0)
         {
            sb.append('=');
            sb.append(encodeParam(value, haspost));
         }
         sb.append('&');
      }

      return sb.toString();
   }

   public final String buildUrl()
   {
      // Uses the default, non-UTF-8 encoding for every parameter.
      return buildUrl(false);
   }

   public static String appendLanguageKeys(String s)
   {
      if (s != null)
      {
         // Only each placeholder's first occurrence is replaced; the offsets 6 and 7 are the
         // lengths of "<LANG>" and of "<LANG2>" or "<LANG3>".
         int pos = s.indexOf("<LANG>");
         if (pos > 0)
         {
            String s2 = Localizer.getText("CNF_LANG_KEY");
            // Localizer.getText returning the key itself means no text is defined, so a fixed
            // fallback is used and a notice printed.
            if (s2.equals("CNF_LANG_KEY"))
            {
               s2 = "e";
               System.out.println("Kein CNF_LANG_KEY definiert!");
            }
            s = s.substring(0, pos) + s2 + s.substring(pos + 6);
         }
         pos = s.indexOf("<LANG2>");
         if (pos > 0)
         {
            String s2 = Localizer.getText("CNF_LANG_KEY2");
            if (s2.equals("CNF_LANG_KEY2"))
            {
               s2 = "en";
               System.out.println("Kein CNF_LANG_KEY2 definiert!");
            }
            s = s.substring(0, pos) + s2 + s.substring(pos + 7);
         }
         pos = s.indexOf("<LANG3>");
         if (pos > 0)
         {
            String s2 = Localizer.getText("CNF_LANG_KEY3");
            if (s2.equals("CNF_LANG_KEY3"))
            {
               s2 = "eng";
               System.out.println("Kein CNF_LANG_KEY3 definiert!");
            }
            s = s.substring(0, pos) + s2 + s.substring(pos + 7);
         }
         s = UrlConfig.getInstance().resolvePlaceholders(s);
      }
      return s;
   }

   public final static String encodeDefault(String s)
   {
      return encodeParam(s, false);
   }

   /**
    * Bytes come from UTF-8 when utf8 is true, otherwise from StringUtils.encodeText.
    */
   public final static String encodeParam(String s, boolean utf8)
   {
      StringBuffer sb = new StringBuffer();

      byte[] buffer;
      if (utf8)
      {
         try
         {
            buffer = s.getBytes("UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            // UTF-8 should always be supported, but as a last resort we try
            // the standard
            buffer = StringUtils.encodeText(s);
         }
      }
      else
      {
         buffer = StringUtils.encodeText(s);
      }

      for (int i = 0; i < buffer.length; i++)
      {
         // Masking with 0xff maps each signed byte to 0–255, so UTF-8 'é' (bytes C3 A9) becomes
         // "%c3%a9" with lowercase hex; letters, digits and characters such as '-', '.', '_' and
         // '!' pass through unchanged.
         char c = (char) (buffer[i] & 0xff);
         // Escapes control bytes, space, # to &, +, `, /, : to @, [ to ^ and every byte from {
         // upward. Values below 0x10 get a leading zero, so each escape has two hex digits; for
         // example, space becomes %20.
         if (c <= ' ' || (c >= '#' && c <= '&') || c == '+' || c == '`' || c == '/' ||
               (c >= ':' && c <= '@') || (c >= '[' && c <= '^') ||
               (c >= '{' && c <= 255))
         {
            sb.append(c < 0x10 ? "%0" : "%").append(Integer.toHexString(c));
         }
         else
         {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * @param utf8Encoding the utf8Encoding to set
    */
   public void setUtf8Encoding(boolean utf8Encoding)
   {
      this.utf8Encoding = utf8Encoding;
   }

   /**
    * @return the utf8Encoding
    */
   public boolean isUtf8Encoding()
   {
      return this.utf8Encoding;
   }
}
