package bratenia.ccma.ui.input;

import static com.google.common.base.Preconditions.checkArgument;

import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Static class for translating simple markup to a JavaFX TextFlow.
 */
public class MarkupText
{
    private MarkupText()
    {
        // Do nothing.
    }

    /**
     * Converts an string of markup to a TextFlow.
     * @param s - (nullable) markup to convert, for example "[b, red|text]".
     * @return text flow holding the parsed text.
     */
    public static TextFlow toTextFlow(String s)
    {
        TextFlow textFlow = new StyledTextFlow();
        textFlow.getChildren().addAll(MarkupText.toTexts(s));
        return textFlow;
    }

    /**
     * Parses the input string into various style segments, and returns the markup content in a list of JavaFX Text.
     * Each syntactic segement of the markup is given its own text. The markup has the form "[options|text]", where
     * the options are style tokens separated by commas.
     * @param input - (nullable) markup to parse.
     * @return immutable list of styled texts.
     */
    public static List<Text> toTexts(String input)
    {
        // Null is treated as empty text, which gives an empty list.
        input = (input == null) ? "" : input;
        List<Text> texts = MarkupText.parseSegments(input, null);
        return ImmutableList.copyOf(texts);
    }

    /**
     * Parses the input markup and returns a series of Texts to be composited by the caller.
     * @param markup - incomming markup, consisting of markup segments or regular text.
     * @param markupSettings - (nullable) style tokens currently in effect.
     * @return styled texts for the markup.
     */
    private static LinkedList<Text> parseSegments(String markup, LinkedList<String> markupSettings)
    {
        // Variable declarations and instantiation.
        LinkedList<String> settings = markupSettings == null ? new LinkedList<>() : markupSettings;
        LinkedList<Text> list = new LinkedList<>();
        int length = markup.length();
        int start = markup.indexOf('[', 0);
        // Without any '[' the whole input is plain text in the current style.
        boolean hasMarkup = start != -1;

        if (hasMarkup)
        {
            // This code block finds the first segment of matching markup and
            // parses it. It also puts the recursion into motion.
            int rank = 0;
            int index = start;
            while (index < length)
            {
                char c = markup.charAt(index);
                // Rank counts open brackets, so the first return to zero marks the bracket that
                // closes the first '['.
                rank += c == '[' ? 1 : (c == ']' ? -1 : 0);
                if (rank == 0)
                {
                    // The whole string is one bracketed segment only when its first bracket closes
                    // at the last character.
                    boolean wrappingMarkup = start == 0 && index == length - 1;
                    if (wrappingMarkup)
                    {
                        // There is markup at the start and end of the string.
                        // The markup is wrapping the entire message.
                        LinkedList<String> pile = new LinkedList<>();
                        String inner = MarkupText.stripOuterBrackets(markup, pile);

                        // Are there markup settings to be applied to this?
                        boolean markupPresent = !inner.equals(markup);
                        if (markupPresent)
                        {
                            // Tokens are pushed before parsing the inside and popped afterwards,
                            // so a style applies only within its own brackets.
                            settings.addAll(0, pile);
                            list.addAll(parseSegments(inner, settings));
                            for (int i = 0; i < pile.size(); i++)
                            {
                                // Pop off the available formatting codes.
                                settings.removeFirst();
                            }
                        }
                        // No formatting options were found.
                        else
                        {
                            // Keep the brackets as literal text and parse the inside.
                            list.add(MarkupText.createText("[", settings));
                            // Without valid options the brackets stay as literal text, and only
                            // the inside is parsed for markup.
                            list.addAll(parseSegments(markup.substring(1, length - 1), settings));
                            list.add(MarkupText.createText("]", settings));
                        }
                    }
                    else
                    {
                        // Parse the text before the bracketed segment, the
                        // segment itself and the text after it.

                        LinkedList<Text> before = MarkupText.parseSegments(markup.substring(0, start), settings);
                        // Split into before, segment and after, so each part is parsed on its own
                        // with the same settings; the segment then wraps its whole substring.
                        LinkedList<Text> segment = MarkupText.parseSegments(markup.substring(start, index + 1), settings);
                        LinkedList<Text> after = MarkupText.parseSegments(markup.substring(index + 1), settings);

                        list.addAll(before);
                        list.addAll(segment);
                        list.addAll(after);
                    }
                    return list;
                }
                index++;
            }
        }
        // A '[' with no matching ']' falls through here and is kept as literal text.
        if (markup.length() > 0)
            // Plain text, or brackets that never close.
            list.add(MarkupText.createText(markup, settings));
        return list;
    }

    /**
     * Returns without outer brackets, updating formatting if possible.
     * @param s - string to strip, must have wrapping brackets.
     * @param pile - new settings added to stack.
     * @return unbracketed and formatted string if possible.
     */
    private static String stripOuterBrackets(String s, LinkedList<String> pile)
    {
        checkArgument(s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']');
        String result = s;
        int length = s.length();
        // Identifies the top-level bounded segement with a wrapping set of
        // rank-0 brackets.
        for (int i = 1; i < length; i++)
        {
            char c = s.charAt(i);
            if (c == '[')
            {
                // Bail out if there's a nested bracket,
                // so that we don't examine for formatting options.
                result = s;
                break;
            }
            // Test for encoded formatting options. A vertical bar separates the comma separated option set from the
            // text.
            else if (c == '|')
            {
                String heading = s.substring(1, i);
                result = s.substring(i + 1, s.length() - 1);
                // An empty body after the '|' is not treated as markup.
                boolean success = result.length() > 0;
                if (success)
                {
                    // Apply formats.
                    String[] chunks = heading.split("\\s*,\\s*");
                    for (String token : chunks)
                    {
                        // Each token is only checked here, with no text, so one invalid token
                        // brings the whole segment back as literal text.
                        success = MarkupText.applyStyleToken(token, null);
                        if (success)
                            pile.push(token);
                        else
                            break;
                    }
                }

                // Clear the stack if we failed.
                if (!success)
                {
                    result = s;
                    pile.clear();
                }
                break;
            }
        }

        return result;
    }

    /**
     * Parses the token and determines if it is a valid formatting element in this context.
     * @param token - string to parse.
     * @param text - (nullable) text for which to apply the style.
     * @return true if the string was parsed and applied.
     */
    private static boolean applyStyleToken(String token, Text text)
    {
        final String original = token;
        // Matching ignores case and surrounding spaces, while URLs keep their original form.
        token = token.trim().toLowerCase();
        boolean success = false;

        // Bold text operation.
        // Applies bold text.
        if ("b".equals(token) || "bold".equals(token) || "*".equals(token))
        {
            success = true;
            if (text != null)
                text.setStyle(text.getStyle() + " -fx-font-weight: bold;");
        }
        // Italic operator.
        else if ("i".equals(token) || "italics".equals(token) || "italic".equals(token) || "-".equals(token))
        {
            success = true;
            if (text != null)
                text.setStyle(text.getStyle() + " -fx-font-style: italic;");
        }
        else if (token.matches("\\d+\\.?\\d*\\s*%"))
        {
            try
            {
                success = true;

                if (text != null)
                {
                    // Get the current font size as a ratio.
                    String s = "-fx-font-size:\\s*(\\d+.?\\d*)%;";
                    String matcherString = ".*?-fx-font-size:\\s*(\\d+.?\\d*)%;.*";
                    Matcher matcher = Pattern.compile(matcherString).matcher(text.getStyle());

                    // No preset font size, so use 100% default for recursive
                    // scaling.
                    if (!matcher.matches())
                    {
                        assert !text.getStyle().contains("-fx-font-size");
                        // With no size yet, 100% is added first so the first scale has a value to
                        // multiply.
                        text.setStyle(text.getStyle() + " -fx-font-size: " + 100 + "%;");
                    }

                    // Parse the ratio.
                    matcher.reset(text.getStyle()).matches();
                    double currentScale = Double.parseDouble(matcher.group(1));

                    // Compute resulting scale and save in style.
                    double scalingFactor = Double.parseDouble(token.replaceAll("%", "")) / 100.;
                    // Applies the new ratio to the current one, for example 80 / 100 × 1.5 × 100 =
                    // 120.
                    double newFontSize = currentScale / 100 * scalingFactor * 100;
                    String value = " -fx-font-size: " + newFontSize + "%;";

                    // Reset the style to assume the new font limit.
                    text.setStyle(text.getStyle().replaceFirst(s, value));
                }
            }
            catch (Throwable re)
            {
                Log.printThrowable(re);
            }
        }
        // Is URL?
        else if (token.matches("(https?|file|mailto):(//)?.+"))
        {
            // Advanced match.
            try
            {
                success = true;
                if (text != null)
                {
                    // Original, not lowercased, text is used so the link keeps its case.
                    final String url = original;
                    text.getStyleClass().addAll("hyperlink");
                    text.addEventHandler(MouseEvent.MOUSE_CLICKED, e ->
                    {
                        if (e.getButton() == MouseButton.PRIMARY)
                        {
                            if (url.startsWith("http"))
                                DesktopUtils.browse(URI.create(url));
                            else if (url.startsWith("mailto"))
                                DesktopUtils.mailTo(URI.create(url));
                            else
                                DesktopUtils.openPath(Paths.get(URI.create(url)));
                        }
                    });
                }
            }
            catch (Throwable re)
            {
                Log.printThrowable(re);
            }
        }
        // Is color?
        else
        {
            try
            {
                // Any token JavaFX can read as a color counts; an exception means the token is not
                // recognized.
                Color.valueOf(token);
                success = true;
                if (text != null)
                    text.setStyle(text.getStyle() + " -fx-fill: " + token + ";");
            }
            catch (Throwable re)
            {
                // We don't understand the token.
            }
        }
        return success;
    }

    /**
     * Creates the spec'd formatted text display.
     * @param string - string to create.
     * @param styleTokens - list of formatting options.
     * @return formatted text block.
     */
    private static Text createText(String string, List<String> styleTokens)
    {
        Text text = new Text(string);
        text.setFontSmoothingType(FontSmoothingType.LCD);
        boolean success = true;

        // Reverse the order so that the settings propagate in the order which they were read.
        List<String> ordered = Lists.newArrayList(styleTokens);
        Collections.reverse(ordered);
        for (String token : ordered)
        {
            success = MarkupText.applyStyleToken(token, text);
            // Tokens were already checked when read, so a failure here means the settings list is
            // inconsistent.
            if (!success)
                throw new IllegalStateException();
        }

        return text;
    }
}
