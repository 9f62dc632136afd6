/*
 * Stores a dialog's title, message, detail and image, then posts an HtmlDialogTask to the UI
 * thread to build the dialog from this object. Closing by any button, by cancelling or by the back
 * choice reports requestId to the RequestListener. createDialog returns the package-visible dialog
 * field, which this class never assigns itself. Static helpers rewrite line breaks as <br>, wrap
 * phone numbers in tel: links, and return the resulting text as a single web-mode ItemRow.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.RequestListener;
import de.talnolor.main.ScreenProvider;

import java.util.Vector;

public class MessageDialog extends ViewScreen implements DialogInterface.OnCancelListener, 
                                                         DialogInterface.OnClickListener, 
                                                         SelectionListener, ScreenProvider
{
    ProgressBar progressBar = null;

    private String  title        = null;
    private String  message      = null;
    private BitmapHolder buttonAction = null;
    private String  detail       = null;
    /**
     * Passed back unchanged to requestListener.onSelect, so one listener can tell apart the
     * dialogs it opened.
     */
    int requestId;
    /**
     * Never assigned in this class; createDialog returns whatever is stored here, which is null
     * unless it is set from elsewhere in the package.
     */
    AlertDialog dialog = null;
    
    /**
     * May be null; onSelected then ignores the close.
     */
    RequestListener requestListener = null;

    /**
     * Matched in order by replaceLineBreaks: \r\n comes before the lone \r and \n, so a CRLF pair
     * becomes one <br> and not two.
     */
    static final private String lineBreaks[] = { "\r\n", "\r", "\n", "\t" };

    /**
     * Paired by index with lineBreaks; a tab becomes a space, not a line break.
     */
    static final private String lineBreakReplacements[] = { "<br>", "<br>", "<br>", " " };

    /**
     * The only choice onSelected reacts to; onClick and onCancel both pass it in, so every way of
     * closing reports the same request.
     */
    final protected Choice closeButton = new Choice(Localizer.getText("CMD_BACK"), Choice.TYPE_BACK, 1);

    /**
     * The fields are assigned before the task is posted, because the task reads them through the
     * getters. This object fills four of the task's arguments, and the dialog does not exist yet
     * when the constructor returns.
     */
    public MessageDialog(String title, String message, String detail, BitmapHolder buttonAction, boolean cancelable, 
                         RequestListener requestListener, int requestId)
    {
        this.requestListener = requestListener;
        this.requestId = requestId;
        this.title = title;
        this.message = message;
        this.buttonAction = buttonAction;
        this.detail = detail;
        
        // do instantiation in UI task
        TalnolorActivity.activity.runOnUiThread(new HtmlDialogTask(this, this, cancelable, this, this));
    }
    
    /**
     * Accessors only, with no setters, so the content is fixed once the object is constructed.
     */
    final String getTitle()
    {
        return this.title;
    }
    
    final String getMessage()
    {
        return this.message;
    }
    
    final String getDetail()
    {
        return this.detail;
    }
    
    final BitmapHolder getButtonAction()
    {
        return this.buttonAction;
    }
       
    /**
     * Splices in the replacement at the first occurrence of each pattern until none remain.
     * Example: "a\r\nb\nc" becomes "a<br>b\nc" after the CRLF pass and "a<br>b<br>c" after the \n
     * pass. A null str throws in the String copy constructor.
     */
    final String replaceLineBreaks(String str)
    {
        String outstr;

        int i, j;

        // Using the shorter array keeps the loop within bounds if the two tables ever differ in
        // length.
        int numRep = Math.min(lineBreaks.length, lineBreakReplacements.length);

        outstr = new String(str);

        for(i = 0; i < numRep; ++i)
        {
            // The search restarts from the beginning each time. No replacement contains any of the
            // patterns, so the loop ends once every occurrence has been replaced.
            while(outstr.indexOf(lineBreaks[i]) >= 0)
            {
                j = outstr.indexOf(lineBreaks[i]);

                // The result is the text before the match, then the replacement, then whatever
                // follows the matched pattern.
                outstr = outstr.substring(0, j) + lineBreakReplacements[i]
                        + ((j + lineBreaks[i].length()) < outstr.length() ? outstr.substring(j + lineBreaks[i].length()) : "");
            }
        }
        return outstr;
    }

    /**
     * The shorter constructors pass null for the missing detail or image and make the dialog not
     * cancelable.
     */
    public MessageDialog(String title, String message, RequestListener requestListener, int requestId)
    {
        this(title, message, null, null, false, requestListener, requestId);
    }

    public MessageDialog(String title, String message, String detail, RequestListener requestListener, int requestId)
    {
        this(title, message, detail, null, false, requestListener, requestId);
    }

    public MessageDialog(String title, String message, BitmapHolder image, RequestListener requestListener, int requestId)
    {
        this(title, message, null, image, false, requestListener, requestId);
    }

    /**
     * There is no inline view; the content is shown only through the dialog returned by
     * createDialog.
     */
    @Override
    public View getView()
    {
        return null;
    }

    @Override
    public Dialog createDialog()
    {
        return dialog;
    }

    /**
     * Any choice other than closeButton is ignored, and the panel argument is unused.
     */
    @Override
    public void onSelected(Choice choice, BasePanel panel)
    {
        if (choice == closeButton)
        {
            if (requestListener != null)
            {
                requestListener.onSelect(requestId);
            }
        }
    }

    /**
     * The button index is ignored, so every button reports the same result.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        onSelected(closeButton, this);
    }

    /**
     * Cancelling reports exactly what a button press does, so the listener cannot tell the two
     * apart.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        onSelected(closeButton, this);
    }

    /**
     * The row argument is ignored; no row counts as selectable here.
     */
    public static boolean isSelectable(ItemRow row)
    {
        return false;
    }
    
    // All detected phone numbers will be converted to <a href='tel:...'>...</a>
    // but not single numbers, the rule is leading zero or '+' and at least six digits

    public static Vector linkPhoneNumbers(String content)
    {
        // Same as passing scannedUrl false, so line breaks and tabs are turned into <br> before
        // the scan.
        return linkPhoneNumbers(content, false);
    }

    // Method that adds a link layer on top of text that contains phone numbers
    public static Vector linkPhoneNumbers(String content, boolean scannedUrl)
    {
        // Holds at most one row: it is empty for blank input, and otherwise holds a single row
        // with the rewritten text.
        final Vector rows = new Vector();
        
        // With scannedUrl true the text is kept as given, so a null content reaches the check
        // below and yields an empty vector.
        String formattedContent = scannedUrl ? content : replaceNewlines(content);

        if(formattedContent != null && formattedContent.trim().length() > 0)
        {
            // index advances one character at a time except over whitespace, so every '+' or '0'
            // is tested as a possible number start, even in the middle of a word.
            int index = skipWhitespace(formattedContent, 0);
            do
            {
                // Only a '+' or a leading zero can start a number: "+49…" and "030…" qualify,
                // "30…" does not.
                boolean entryOrLeadingCode = formattedContent.startsWith("+", index) || formattedContent.startsWith("0", index);
                if(entryOrLeadingCode && isPhoneNumber(formattedContent, index))
                {
                    // findNumberEnd is called again with the same arguments isPhoneNumber used, so
                    // the linked span is exactly the one that was validated.
                    int end = findNumberEnd(formattedContent, index);
                    
                    String numberPart = formattedContent.substring(index, end);
                    String linked2 = toPhoneLink(numberPart);
                    
                    String firstPart = (index > 0 ? formattedContent.substring(0, index) : "");
                    String lastPart =  (end < formattedContent.length() ? formattedContent.substring(end) : "");
                    formattedContent = firstPart + linked2 + lastPart;
                    index = end;
                    // Moves index past the inserted link. A link is 19 characters plus twice the
                    // number's length, so an 11-character number at 0 becomes 41 characters, and
                    // index = 41 + 11 - 11 = 41, just after </a>. This stops the copy inside href
                    // from being linked again.
                    index = (linked2.length() + index) - numberPart.length();
                }
                else
                    ++index;
                
                // Skipping whitespace before the loop test also ends the scan when only trailing
                // whitespace is left.
                index = skipWhitespace(formattedContent, index);
                
            } while(index < formattedContent.length());
            
            // The whole rewritten text, markup included, goes into one row rather than one row per
            // line.
            final ItemRow row = new ItemRow(formattedContent);
            
            row.setWebMode(true);
            row.setTag("no select");
            row.setStyle("TA_WEBVIEW");
            
            rows.add(row);
        }
        
        return rows;
    }
    
    /**
     * Stops at the first character at or below ' ' or at '<', so a number directly followed by a
     * tag such as <br> ends before the tag.
     */
    private static int skipWord(String p, int i)
    {
        while(i < p.length() && p.charAt(i) > ' ' && p.charAt(i) != '<') // html tag in link, break
           ++i;
        return i;
    }

    /**
     * Treats every character at or below the space code, control characters included, as
     * whitespace; returns p.length() when the rest is blank.
     */
    private static int skipWhitespace(String p, int i)
    {
        while(i < p.length() && p.charAt(i) <= ' ')
            ++i;
        return i;
    }
    
    /**
     * Returns the exclusive end of the number starting at index. It takes the first word, then
     * repeatedly absorbs the next word while the character after the current stop is a digit or
     * one of "- /()*". The span is then cut at an unmatched bracket, and then at the first comma
     * or else the first period. Example: "0301234567, next" first yields 11, and the comma cut
     * gives 10.
     */
    private static int findNumberEnd(String formattedContent, int index)
    {
        int last = skipWord(formattedContent, index);

        // Looks at last+1 because the character at last is the whitespace or '<' that stopped
        // skipWord; that character is stepped over without being checked.
        while(last < formattedContent.length()-1 && 
              (Character.isDigit(formattedContent.charAt(last+1)) ||
               "- /()*".indexOf(formattedContent.charAt(last+1)) != -1))
        {
            if("- /()*".indexOf(formattedContent.charAt(last+1)) != -1)
            {
                // A separator followed by two non-digits ends the number. In "0301234 - see" the
                // '-' is followed by ' ' and 's', so the scan stops at 7. In "030 - 12345" a digit
                // comes two places after the '-', so the whole text is kept.
                if((last+2 < formattedContent.length() && !Character.isDigit(formattedContent.charAt(last+2))) &&
                   (last+3 < formattedContent.length() && !Character.isDigit(formattedContent.charAt(last+3))))
                    break;
            }
            
            ++last;
            last = skipWord(formattedContent, last);
        }

        // A lone '(' or a lone ')' in the span cuts the number just before that bracket; a matched
        // pair is kept.
        if(formattedContent.substring(index, last).indexOf('(') != -1 &&
           formattedContent.substring(index, last).indexOf(')') == -1)
        {
            last = formattedContent.substring(index, last).indexOf('(') + index;
        }
        else if(formattedContent.substring(index, last).indexOf('(') == -1 &&
                formattedContent.substring(index, last).indexOf(')') != -1)
        {
            last = formattedContent.substring(index, last).indexOf(')') + index;
        }

        // A comma takes precedence: when both are present the cut is at the first comma, even if a
        // period comes earlier.
        if(formattedContent.substring(index, last).indexOf(',') != -1)
        {
            last = formattedContent.substring(index, last).indexOf(',') + index;
        }
        else if(formattedContent.substring(index, last).indexOf('.') != -1)
        {
            last = formattedContent.substring(index, last).indexOf('.') + index;
        }
        return last;
    }

    /**
     * Accepts the span from findNumberEnd when it has at least six digits and no characters other
     * than digits, "- /()*" and '+'. A '+' may only come first and a '*' only last, and no
     * separator may sit in the first three positions. "+49 30 1234" passes; "0-12345678" fails
     * because of the '-' at position 1.
     */
    private static boolean isPhoneNumber(String substr, int index)
    {
        boolean ret = false;

        // the number must not continue a preceding digit
        if(index == 0 || (!Character.isDigit(substr.charAt(index - 1))))
        {
            String checkStr = substr.substring(index, findNumberEnd(substr, index));
            
            boolean valid = true;
            int digits = 0;
            for(int i = 0; valid && i < checkStr.length(); ++i)
            {
                char c = checkStr.charAt(i);
                
                if(Character.isDigit(c))
                {
                    ++digits;
                }
                else if("- /()*".indexOf(c) != -1 || c == '+')
                {
                    if((c == '+' && i != 0) || (c == '*' && i != checkStr.length() - 1))
                    {
                        valid = false;
                    }
                    else if(i < 3 && (!Character.isDigit(c) && c != '+'))
                    {
                        valid = false;
                    }
                }
                else
                {
                    valid = false;
                }
            }
    
            // Fewer than six digits fails even when every character is valid, so a short code such
            // as "0800" stays plain text.
            if(digits >= 6)
            {
                ret = valid;
            }
        }
        return ret;
    }
    
    /**
     * The number text goes unchanged into both the href and the link text, separators and brackets
     * included.
     */
    private static String toPhoneLink(String str)
    {
        return ("<a href='tel:" + str + "'>" + str + "</a>");
    }

    /**
     * The alternation tries \r\n first, so a CRLF pair becomes one <br>. Unlike replaceLineBreaks,
     * a tab also becomes <br> here.
     */
    private static String replaceNewlines(String str)
    {
        return str.replaceAll("\r\n|\r|\n|\t", "<br>");
    }

    public static ItemRow linkifyFirst(String str)
    {
        return linkifyFirst(str, false);
    }
    
    /**
     * Returns null when no row is built, that is for blank text, or for null text when scannedUrl
     * is true.
     */
    public static ItemRow linkifyFirst(String str, boolean scannedUrl)
    {
        Vector rows = linkPhoneNumbers(str, scannedUrl);
        return (rows == null || rows.size() == 0 ? null : (ItemRow)rows.elementAt(0));
    }
    
    /**
     * The dialog itself serves as the screen this provider hands out.
     */
    @Override
    public BasePanel getScreen()
    {
        return this;
    }
}
