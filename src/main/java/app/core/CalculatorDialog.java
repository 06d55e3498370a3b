/*
 * Shows a keypad dialog that builds an arithmetic expression as text and keeps a running result.
 * Three text views hold the state: display is the number being typed, expression is the full input
 * string, and result is the last evaluated value. Each key handler edits these views. Digit entry
 * re-evaluates the expression by converting it to postfix with an operator stack and then reducing
 * it. The dialog is opened either for a host activity, where income, expense and exchange buttons
 * pass the result to another screen as the "Sum" extra, or bound to a text field, where the apply
 * button writes the result back and closes the dialog. Views are looked up in onCreate, so the
 * handlers and the prefill work only after create() has run.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExchangeActivity;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.AddIncomeActivity;
import com.evtero.finance.ui.activities.BalanceActivity;
import com.evtero.finance.ui.activities.ReportDetailsActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

// Simple calculator dialog
public class CalculatorDialog extends AlertDialog {

    /**
     * Typed operand, whole input expression and formatted value of the last evaluation; all three
     * are bound in onCreate and are null before it.
     */
    private TextView display, expression, result;

    /**
     * Built in onCreate; formats results with at most two fraction digits and no grouping.
     */
    private DecimalFormat decimalFormat;

    /**
     * Read from the host activity's "Widget" extra; when true, the host activity is finished after
     * a transfer button starts a screen or after the dialog is cancelled.
     */
    private boolean fromWidget;

    /**
     * Read from the "Activity" extra; dispatchIntent uses it to pick how the next screen is
     * launched.
     */
    private String activityName;

    /**
     * Host activity; null when the dialog is bound to a text field, in which case onCreate skips
     * reading extras and leaves the button row at its layout visibility.
     */
    private Activity activity;

    /**
     * Scratch buffer for lastOperand only, refilled with empty strings on each call;
     * evaluateExpression uses its own local list of the same name.
     */
    private final String[] tokens = new String[50];

    /**
     * Target field for the apply button; set only by the single-argument constructor.
     */
    private TextInputEditText tvInput;

    /**
     * create() runs onCreate, which needs the activity field already set so it can read the host's
     * extras; the caller is left to show the dialog.
     */
    public CalculatorDialog(Activity activity, Context context) {
        super(context, R.style.MyAlertDialogStyle);
        this.activity = activity;
        create();
    }
    /**
     * Binds the dialog to an input field and shows it at once, prefilled from the field's text.
     */
    public CalculatorDialog(TextInputEditText textInputEditText) {
        super(textInputEditText.getContext(), R.style.MyAlertDialogStyle);
        tvInput = textInputEditText;
        // create() must come before the prefill because display, expression and result are bound
        // only in onCreate.
        create();
        show();
        String value = Objects.requireNonNull(textInputEditText.getText()).toString();
        try {
            // A parsable value of zero or more is copied to all three views, so digits typed next
            // extend it; a negative value starts from 0. Example: "12.5" shows 12.5, while "-3"
            // shows 0.
            if (Double.parseDouble(value) >= 0) {
                display.setText(textInputEditText.getText());
                expression.setText(textInputEditText.getText());
                result.setText(textInputEditText.getText());
            } else {
                display.setText("0");
                expression.setText("0");
                result.setText("0");
            }
        } catch (Exception e) {
            // Text that does not parse, including an empty field, also starts from 0 and shows a
            // short notice; a failure while showing the notice is ignored.
            display.setText("0");
            expression.setText("0");
            result.setText("0");
            try {
                Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.calculator_value_not_number),
                        Toast.LENGTH_SHORT
                ).show();
            } catch (Exception ee) {
                // do nothing
            }
        }
    }

    /**
     * Returns to the initial state: display shows 0, and expression and result are empty and
     * hidden.
     */
    private void clearAll(View v) {
        display.setText("0");
        expression.setText("");
        result.setText("");
        result.setVisibility(View.INVISIBLE);
        expression.setVisibility(View.INVISIBLE);
    }

    private void onOpenParenClick(View v) {
        appendOpenParen();
    }

    private void onCloseParenClick(View v) {
        appendCloseParen();
    }

    private void onDecimalClick(View v) {
        appendDecimal();
    }

    /**
     * Takes the result as the new starting value. Digits are normalised, an infinite result
     * becomes 0, and display and expression are both set to it so further input extends it. When a
     * text field is bound, the value is written there, or 0 if there is no result, and the dialog
     * closes.
     */
    private void onApplyResultClick(View v) {
        String resultString = toLatinDigits(result.getText().toString());
        if (resultString.equals("∞")) resultString = "0";
        if (resultString.equals("")) {
            display.setText("0");
            expression.setText("");
        } else {
            display.setText(resultString);
            expression.setText(resultString);
        }

        if (tvInput != null) {
            if (resultString.equals("")) tvInput.setText("0");
            else tvInput.setText(resultString);
            dismiss();
        }
    }

    private void onDivideClick(View v) {
        appendDivide();
    }

    private void onMultiplyClick(View v) {
        appendMultiply();
    }

    private void onSubtractClick(View v) {
        appendSubtract();
    }
    /**
     * Appends ")" only when the expression does not end in an operator or "(" and has more "("
     * than ")"; otherwise the text is rewritten unchanged. Example: "(2+3" becomes "(2+3)", but
     * "(2+" and "2+3" stay as they are.
     */
    private void appendCloseParen() {
        String expressionStr = expression.getText().toString();
        String lastOperator = (expressionStr.length() > 0) ? expressionStr.substring(expressionStr.length() - 1) : "";
        if (isOperator(lastOperator) || !hasUnclosedParen(expressionStr)) {
        } else {
            String exp = expressionStr + ")";
            // After a closing paren the display starts a fresh operand at 0; onDigitClick then
            // refuses digits until an operator follows.
            display.setText("0");
            expressionStr = exp;
        }
        expression.setText(expressionStr);
        result.setVisibility(View.VISIBLE);
        expression.setVisibility(View.VISIBLE);
    }

    /**
     * Appends "/" only after a number or ")". The expression "/" alone (from empty input) or "0/"
     * is refused, as is an operator right after + - * / . or (. Example: "12" becomes "12/", while
     * "12+" stays "12+". The display resets to 0 for the next operand; no re-evaluation runs here,
     * so result keeps its last value.
     */
    private void appendDivide() {
        String expStr = expression.getText().toString();
        expStr += "/";
        if (expStr.length() == 1 || expStr.equals("0/"))
            return;
        // Character before the newly appended operator, that is, the old last character of the
        // expression.
        String secondLastOperator = "" + expStr.charAt(expStr.length() - 2);
        if (
                secondLastOperator.equals("+") ||
                secondLastOperator.equals("-") ||
                secondLastOperator.equals("*") ||
                secondLastOperator.equals("/") ||
                secondLastOperator.equals(".") ||
                secondLastOperator.equals("(")
        ) {
        } else {
            expression.setText(expStr);
            display.setText("0");
            result.setVisibility(View.VISIBLE);
            expression.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rules as appendDivide, applied to "-": a minus cannot start the expression or follow
     * "(", so a negative operand cannot be typed.
     */
    private void appendSubtract() {
        String expStr = expression.getText().toString();
        expStr += "-";
        if (expStr.length() == 1 || expStr.equals("0-"))
            return;
        String secondLastOperator = "" + expStr.charAt(expStr.length() - 2);
        if (
                secondLastOperator.equals("+") ||
                secondLastOperator.equals("-") ||
                secondLastOperator.equals("*") ||
                secondLastOperator.equals("/") ||
                secondLastOperator.equals(".") ||
                secondLastOperator.equals("(")
        ) {
        } else {
            expression.setText(expStr);
            display.setText("0");
            result.setVisibility(View.VISIBLE);
            expression.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rules as appendDivide, applied to "*".
     */
    private void appendMultiply() {
        String expStr = expression.getText().toString();
        expStr += "*";
        if (expStr.length() == 1 || expStr.equals("0*"))
            return;

        String secondLastOperator = ""+expStr.charAt(expStr.length() - 2);
        if (secondLastOperator.equals("+") ||
                secondLastOperator.equals("-") ||
                secondLastOperator.equals("*") ||
                secondLastOperator.equals("/") ||
                secondLastOperator.equals(".") ||
                secondLastOperator.equals("(")
        ) {

        }
        else {
            expression.setText(expStr);
            display.setText("0");
            result.setVisibility(View.VISIBLE);
            expression.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the pressed digit, taken from the button's own text, to the current operand and to the
     * expression, then re-evaluates.
     */
    private void onDigitClick(View v) {
        // do nothing when last operator is ')'
        String expressionStr = expression.getText().toString();
        String lastOperator = expressionStr.length() > 0 ? expressionStr.substring(expressionStr.length() - 1) : "";
        if (lastOperator.equals(")"))
            return;
        // do nothing when length of display is greater than 11
        if (display.getText().length() > 11)
            return;
        String displayStr = display.getText().toString();
        displayStr += ((TextView) v).getText().toString();

        // A display of exactly "0" is replaced rather than extended, so pressing 5 on 0 gives "5",
        // not "05".
        if (display.getText().toString().compareTo("0") == 0) displayStr = ((TextView) v).getText().toString();
        // If the new display is still "0" (0 pressed on a display of 0), the expression is left
        // unchanged, so no leading zeros reach it.
        display.setText(displayStr);

        // evaluate expression when display is not equal to zero
        if (!displayStr.equals("0")) {
            // append current token to expression
            String expStr = expression.getText().toString();
            // Evaluation below needs a non-empty expression, which holds here because a digit has
            // just been appended.
            expStr += ((TextView) v).getText().toString();
            // display updated expression
            expression.setText(expStr);

            // evaluate expression
            evaluateExpression();
        }
    }

    /**
     * Empty input, or input ending in an operator or "(", gets "(". A trailing "." blocks the
     * paren. After a digit or ")", an implicit multiplication is inserted. Example: "3" becomes
     * "3*(", and "3+" becomes "3+(".
     */
    private void appendOpenParen() {
        String exp = expression.getText().toString();
        String lastOperator = (exp.length() > 0) ? exp.substring(exp.length() - 1) : "";
        if (exp.length() == 0 || isOperator(lastOperator)) {
            exp += "(";
            display.setText("0");
        } else if (lastOperator.equals(".")) {
        } else {
            exp += "*(";
            display.setText("0");
        }
        expression.setText(exp);
        result.setVisibility(View.VISIBLE);
        expression.setVisibility(View.VISIBLE);
    }
    /**
     * Same rules as appendDivide, applied to "+".
     */
    private void appendAdd() {
        String expStr = expression.getText().toString();
        expStr += "+";
        if (expStr.length() == 1 || expStr.equals("0+"))
            return;

        String secondLastOperator = "" + expStr.charAt(expStr.length() - 2);
        if (
                secondLastOperator.equals("+") ||
                secondLastOperator.equals("-") ||
                secondLastOperator.equals("*") ||
                secondLastOperator.equals("/") ||
                secondLastOperator.equals(".") ||
                secondLastOperator.equals("(")
        ) {

        }
        else {
            expression.setText(expStr);
            display.setText("0");
            result.setVisibility(View.VISIBLE);
            expression.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adds a point to the current operand at most once. When the display still shows 0, the
     * expression receives "0." because that zero was never appended to it. Example: display 0 with
     * expression "5+" gives display "0." and expression "5+0.". No re-evaluation runs until the
     * next digit.
     */
    private void appendDecimal() {
        String displayStr = display.getText().toString();
        // Like a digit, a point may not follow ")".
        if (displayStr.length() > 0 && !expression.getText().toString().endsWith(")")) {
            String lastChar = displayStr.substring(displayStr.length() - 1);
            if (!isOperator(lastChar) && !lastChar.equals("(") && !lastChar.equals(")")) {
                if (!displayStr.contains(".")) {
                    displayStr += ".";
                    String expStr = expression.getText().toString();
                    if (displayStr.equals("0.")) {
                        expStr += "0" + ".";
                    } else {
                        expStr += ".";
                    }
                    display.setText(displayStr);
                    expression.setText(expStr);
                }
            }
        }
    }

    /**
     * Recomputes result from the expression text, which must be non-empty because its last
     * character is read first. Steps: drop up to two trailing operators, close open parens, split
     * into number and operator tokens, reorder into postfix with an operator stack, then reduce
     * the postfix list with a value stack. Example: "2+3*4" gives tokens 2 + 3 * 4, then postfix 2
     * 3 4 * +, then 3*4=12 and 2+12=14.
     */
    private void evaluateExpression() {
        String expString = expression.getText().toString();
        List<String> tokens = new ArrayList<>();

        // ignore operator in end of expression
        if (isOperator(expString.substring(expString.length() - 1)))
            expString = expString.substring(0, expString.length() - 1);
        // ignore operator in end of expression without prev operator
        if (isOperator(expString.substring(expString.length() - 1)))
            expString = expString.substring(0, expString.length() - 1);

        // if we have unclosed paren, close it!
        while (hasUnclosedParen(expString)) {
            // The trims above have already turned, say, "5*(" into "5", since "(" counts as an
            // operator; remaining open parens are closed here, so "(2+3" is read as "(2+3)".
            expString += ")";
        }

        // Seed token, so the first character has something to extend. If the expression starts
        // with "(", this empty entry stays in the list and ends up as an empty operand at the
        // bottom of the value stack.
        tokens.add("");
        for (int i = 0; i < expString.length(); i++) {
            String ch = expString.substring(i, i + 1);

            // A character extends the last token only if neither it nor that token is an operator,
            // "(" or ")"; otherwise it starts a new token. Example: "12+3" gives 12, +, 3.
            if (!isOperator(ch) && !expString.startsWith(")", i) &&
                    !isOperator(tokens.get(tokens.size() - 1)) &&
                    !tokens.get(tokens.size() - 1).equals(")")
            ) {
                tokens.set(tokens.size() - 1, tokens.get(tokens.size() - 1) + expString.charAt(i));
            } else {
                tokens.add(expString.substring(i, i + 1));
            }
        }

        // Shunting-yard conversion: operands go straight to elements, while the stack holds
        // pending operators and "(".
        Stack<String> stack = new Stack<>();
        List<String> elements = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (isOperator(tokens.get(i)) || tokens.get(i).equals(")")) {
                if (isOperator(tokens.get(i))) {

                    // Push when the stack is empty, when the incoming operator binds tighter than
                    // the top, or when it is "(". Since "(" has precedence 1, any operator that
                    // follows it is pushed too.
                    if (stack.size() == 0 || precedence(tokens.get(i)) > precedence(stack.peek())
                            || tokens.get(i).equals("(")) {
                        stack.push(tokens.get(i));
                    } else {
                        // Otherwise pop the top, plus one more if that next entry has the same
                        // precedence as the incoming operator, then push it. Example: in "2*3+4",
                        // + meets *, so * is popped, giving 2 3 * 4 +, which reduces to 10.
                        elements.add(stack.pop());

                        // check for the case when the token has equal precedence and comes after..
                        if (!stack.empty() && precedence(tokens.get(i)) == precedence(stack.peek())) {
                            elements.add(stack.pop());
                        }
                        stack.push(tokens.get(i));
                    }
                } else if (tokens.get(i).equals(")")) {
                    // A ")" pops operators into elements down to the matching "(", which is
                    // removed again; an empty stack also ends the loop.
                    while (true) {
                        if (stack.size() == 0) break;

                        String token = stack.pop();
                        elements.add(token);
                        if (elements.get(elements.size() - 1).equals("(")) {
                            elements.remove(elements.size() - 1);
                            break;
                        }
                    }
                }
            } else {
                elements.add(tokens.get(i));
            }
        }

        // Remaining operators are flushed; the now empty stack is reused as the value stack below.
        while (!stack.empty()) {
            elements.add(stack.pop());
        }

        // Postfix reduction: operands are pushed, and each operator pops the right operand first
        // (a) and then the left (b), which matters for - and /. Example: 8 2 / gives 8/2=4.
        for (int i = 0; i < elements.size(); i++) {
            String current;

            if (elements.get(i).equals("+") ||
                    elements.get(i).equals("-") ||
                    elements.get(i).equals("*") ||
                    elements.get(i).equals("/")) {
                if (elements.get(i).equals("*")) {
                    double a = Double.parseDouble(stack.pop());
                    double b = Double.parseDouble(stack.pop());
                    current = Double.toString(b * a);
                } else if (elements.get(i).equals("/")) {
                    double a = Double.parseDouble(stack.pop());
                    double b = Double.parseDouble(stack.pop());
                    // Division by zero gives infinity instead of an exception; DecimalFormat
                    // renders it as "∞" by default, which the apply and transfer handlers map to
                    // 0.
                    current = Double.toString(b / a);
                } else if (elements.get(i).equals("+")) {
                    double a = Double.parseDouble(stack.pop());
                    double b = Double.parseDouble(stack.pop());
                    current = Double.toString(b + a);
                } else if (elements.get(i).equals("-")) {
                    double a = Double.parseDouble(stack.pop());
                    String bStr = stack.pop();
                    // An empty left operand, such as the seed token, is read as 0.
                    double b = (!bStr.equals("")) ? Double.parseDouble(bStr) : 0;
                    current = Double.toString(b - a);
                } else {
                    continue;
                }
            } else {
                current = elements.get(i);
            }
            stack.push(current);
        }
        // The top value is the result; the empty seed operand, if present, lies beneath it and is
        // not read.
        double res = Double.parseDouble(stack.pop());

        // Example: 2/3 is 0.666…, which the two-fraction-digit pattern formats as "0.67". Digits
        // in the ranges handled by toLatinDigits are normalised, and a "," or "٫" decimal
        // separator becomes ".", matching the rest of the input.
        String resStr = toLatinDigits(decimalFormat.format(res));
        resStr =
                resStr
                        .replace(",", ".")
                        .replace("٫", ".");
        result.setText(resStr);
        // Hides the views only when the postfix list is empty.
        if (elements.size() < 1) {
            result.setVisibility(View.INVISIBLE);
            expression.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binding strength for the stack conversion: * and / rank above + and -, parens rank lowest
     * among the recognised symbols, and anything else, including numbers and "", gets 0.
     */
    private int precedence(String op)
    {
        switch (op)
        {
            case "^":
                return 4;
            case "*":
            case "/":
                return 3;
            case "+":
            case "-":
                return 2;
            case "(":
            case ")":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Launches the next screen according to activityName. "Main", "Balance" and "ReportDetails"
     * use a launcher field of the host, so the host must be that activity class for the cast to
     * succeed; "Expenses" starts the activity directly; any other name launches nothing.
     */
    private void dispatchIntent(Intent intent) {
        ActivityResultLauncher<Intent> arl;
        switch (activityName) {
            case "Main": {
                arl = ((MainActivity)activity).smsLauncher;
                arl.launch(intent);
                break;
            }
            case "Expenses": {
                activity.startActivity(intent);
                break;
            }
            case "Balance": {
                arl = ((BalanceActivity)activity).resultLauncher;
                arl.launch(intent);
                break;
            }
            case "ReportDetails": {
                arl = ((ReportDetailsActivity)activity).expenseEditLauncher;
                arl.launch(intent);
                break;
            }
            default:
        }
    }

    /**
     * Maps two ranges of ten code points each onto the ASCII digits: 1632–1641 shift down by 1584
     * and 1776–1785 shift down by 1728, both landing on 48–57 ('0'–'9'). Example: 1637 becomes 53,
     * which is '5'. All other characters pass through unchanged.
     */
    private String toLatinDigits(String str) {
        char[] arr = new char[str.length()];

        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            if (chr >= 1632 && chr <= 1641)
                chr = (char) (chr - 1584);
            else if (chr >= 1776 && chr <= 1785)
                chr = (char) (chr - 1728);
            arr[i] = chr;
        }
        return new String(arr);
    }

    /**
     * "(" counts as an operator here but ")" does not. Callers therefore treat a trailing "(" like
     * a pending operator: no operator may follow it, and it is trimmed before evaluation. A ")"
     * instead ends an operand.
     */
    private boolean isOperator(String token) {
        return token.equals("*") || token.equals("/") || token.equals("+")
                || token.equals("-") || token.equals("(");
    }

    /**
     * Compares totals only, not nesting order: true when "(" occurs more often than ")". Example:
     * "(2+(3)" has 2 open and 1 closed, so the result is true.
     */
    private boolean hasUnclosedParen(String expression) {
        int open = 0, closed = 0;
        for (int i = 0; i < expression.length(); i++) {
            String ch = expression.substring(i, i + 1);
            if (ch.equals("("))
                open++;
            if (ch.equals(")"))
                closed++;
        }
        return open > closed;
    }

    /**
     * Returns the last run of characters between operators or parens, ignoring the expression's
     * final character. Example: "12+34+" splits into 12 and 34 with the trailing + skipped, giving
     * "34"; "12+" gives "12".
     */
    private String lastOperand(String expression) {
        for (int i = 0; i < 50; i++)
            tokens[i] = "";

        int idx = 0;
        for (int i = 0; i < expression.length(); i++) {
            if ((expression.startsWith("+", i) || expression.startsWith("-", i) || expression.startsWith("*", i)
                    || expression.startsWith("/", i) || expression.startsWith("(", i)
                    || expression.startsWith(")", i)) && i != expression.length() - 1)
                idx++;
            else if (i != expression.length() - 1) {
                tokens[idx] += expression.charAt(i);
            }
        }
        return tokens[idx];
    }

    /**
     * Cancelling a dialog that was opened from a widget also finishes the host activity.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (fromWidget)
            activity.finish();
    }

    /**
     * Removes one character from both the display and the expression, then re-evaluates. When this
     * empties the display and the expression ends in + - * / or ")", the display is refilled with
     * the operand before that character. Example: display "0" and expression "12+" become display
     * "12" and expression "12".
     */
    private void onBackspaceClick(View v) {
        String displayStr = display.getText().toString();
        String expStr = expression.getText().toString();
        if (displayStr.length() != 0) {
            displayStr = displayStr.substring(0, displayStr.length() - 1);
            // With an empty expression nothing changes, and the display keeps its current text.
            if (expStr.length() == 0)
                return;
            String lastOperator = expStr.substring(expStr.length() - 1);
            if (displayStr.equals("") && (lastOperator.equals("+") || lastOperator.equals("-") || lastOperator.equals("*")
                    || lastOperator.equals("/") || lastOperator.equals(")"))) {
                displayStr = lastOperand(expStr);
            }
            display.setText(displayStr);
            expStr = expStr.substring(0, expStr.length() - 1);
            expression.setText(expStr);
            // Evaluation is skipped for an empty expression or a lone "("; other exceptions during
            // re-evaluation are caught and printed instead of propagating.
            if (expStr.length() > 0 && !expStr.equals("(")) {
                try {
                    evaluateExpression();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // An emptied display falls back to 0, and an emptied expression clears the result.
        if (displayStr.compareTo("") == 0)
            display.setText("0");
        if (expression.getText().toString().equals(""))
            result.setText("");
    }

    private void onAddClick(View v) {
        appendAdd();
    }

    /**
     * Opens the income screen with the current result as its "Sum" string extra, normalised as in
     * onApplyResultClick, and a zero "expense_ID". A widget launch starts the screen directly and
     * then finishes the host. Otherwise dispatchIntent chooses the launcher and a slide transition
     * is applied. The dialog is dismissed in both cases.
     */
    private void onIncomeClick(View v) {
        Intent intent = new Intent(activity, AddIncomeActivity.class);
        intent.putExtra("expense_ID", 0L);
        String resultString = toLatinDigits(result.getText().toString());
        if (resultString.equals("∞")) resultString = "0";
        if (resultString.equals("")) {
            intent.putExtra("Sum", "0");
        } else {
            intent.putExtra("Sum", resultString);
        }
        if (fromWidget) activity.startActivity(intent);
        else {
            dispatchIntent(intent);
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        dismiss();
        if (fromWidget)
            activity.finish();
    }

    /**
     * Same flow as onIncomeClick, targeting the expense screen.
     */
    private void onExpenseClick(View v) {
        Intent intent = new Intent(activity, AddExpenseActivity.class);
        intent.putExtra("expense_ID", 0L);
        String resultString = toLatinDigits(result.getText().toString());
        if (resultString.equals("∞")) resultString = "0";
        if (resultString.equals("")) {
            intent.putExtra("Sum", "0");
        } else {
            intent.putExtra("Sum", resultString);
        }
        if (fromWidget) activity.startActivity(intent);
        else {
            dispatchIntent(intent);
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        dismiss();
        if (fromWidget)
            activity.finish();
    }

    /**
     * Same flow as onIncomeClick, targeting the exchange screen.
     */
    private void onExchangeClick(View v) {
        Intent intent  = new Intent(activity, AddExchangeActivity.class);
        intent.putExtra("expense_ID", 0L);
        String resultString = toLatinDigits(result.getText().toString());
        if (resultString.equals("∞")) resultString = "0";
        if (resultString.equals("")) {
            intent.putExtra("Sum", "0");
        } else {
            intent.putExtra("Sum", resultString);
        }
        if (fromWidget) activity.startActivity(intent);
        else {
            dispatchIntent(intent);
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        dismiss();
        if (fromWidget)
            activity.finish();
    }

    /**
     * Runs during create(). Reads the widget flag and the caller name from the host's intent
     * extras, inflates the keypad, binds the three state views and wires each key to its handler.
     * Result and expression start hidden and appear once an operator or paren is entered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View viewInflated = View.inflate(getContext(), R.layout.dialog_calculator, null);
        if (activity != null) {
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                fromWidget = extras.getBoolean("Widget", false);
                activityName = extras.getString("Activity", "");
            }
        }
        setContentView(viewInflated);
        setCancelable(true);
        setOnCancelListener(dialog -> onDialogCancelled(dialog));
        setView(viewInflated);

        // The pattern keeps at most two fraction digits and drops trailing zeros; for example, 5.0
        // formats as "5" and 1.234 as "1.23".
        decimalFormat = new DecimalFormat("##########.##");
        display = viewInflated.findViewById(R.id.display);
        display.setLongClickable(false);
        display.setTextIsSelectable(false);
        ImageView imageView = viewInflated.findViewById(R.id.backspace);
        imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorTextMain));
        imageView.setOnClickListener(v -> CalculatorDialog.this.onBackspaceClick(v));
        expression = viewInflated.findViewById(R.id.expression);
        expression.setLongClickable(false);
        result = viewInflated.findViewById(R.id.result);
        result.setLongClickable(false);
        TextView textView = viewInflated.findViewById(R.id.clear_button);
        textView.setOnClickListener(v -> CalculatorDialog.this.clearAll(v));
        textView = viewInflated.findViewById(R.id.open_paren_button);
        textView.setOnClickListener(v -> CalculatorDialog.this.onOpenParenClick(v));
        textView = viewInflated.findViewById(R.id.close_paren_button);
        textView.setOnClickListener(v -> CalculatorDialog.this.onCloseParenClick(v));
        textView = viewInflated.findViewById(R.id.sevenButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.eightButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.nineButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.fourButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.fiveButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.sixButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.oneButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.twoButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.threeButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.zeroButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDigitClick(v));
        textView = viewInflated.findViewById(R.id.decimalButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDecimalClick(v));
        textView = viewInflated.findViewById(R.id.applyResultButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onApplyResultClick(v));
        textView = viewInflated.findViewById(R.id.divideButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onDivideClick(v));
        textView = viewInflated.findViewById(R.id.multiplyButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onMultiplyClick(v));
        textView = viewInflated.findViewById(R.id.subtractButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onSubtractClick(v));
        textView = viewInflated.findViewById(R.id.addButton);
        textView.setOnClickListener(v -> CalculatorDialog.this.onAddClick(v));

        LinearLayout buttonContainer = viewInflated.findViewById(R.id.button_container);
        // The income, expense and exchange buttons are made visible only when there is a host
        // activity; their listeners are attached in either case.
        if (activity != null)
            buttonContainer.setVisibility(View.VISIBLE);
        textView = viewInflated.findViewById(R.id.incomeButton);
        textView.setOnClickListener(v -> onIncomeClick(v));
        textView = viewInflated.findViewById(R.id.expenseButton);
        textView.setOnClickListener(v -> onExpenseClick(v));
        textView = viewInflated.findViewById(R.id.exchangeButton);
        textView.setOnClickListener(v -> onExchangeClick(v));
        result.setVisibility(View.INVISIBLE);
        expression.setVisibility(View.INVISIBLE);
    }

    /**
     * Public counterpart of clearAll for callers that reuse the dialog; valid only after create()
     * has bound the views.
     */
    public void reset() {
        display.setText("0");
        expression.setText("");
        result.setText("");

        expression.setVisibility(View.INVISIBLE);
        result.setVisibility(View.INVISIBLE);
    }
}
