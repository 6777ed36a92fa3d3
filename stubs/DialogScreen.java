/**
 * Stand-in for the SMS billing service, which cannot be had here: nothing is sent and the answer
 * comes at once. It answers unpaid, which puts SmsPurchaseMenu in state 2 (the retry prompt). Only
 * a test's own call to answerPaid(true) makes it answer paid (state 3).
 */
public class DialogScreen {

    private static boolean paid;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public DialogScreen() {
        SmsPurchaseMenu.state = paid ? 3 : 2;
    }
}
