// Stand-in for am.util.printer.PrinterWriter58mm, the ESC/POS writer for 58 mm paper.
package am.util.printer;

import java.io.IOException;

public class PrinterWriter58mm extends PrinterWriter {

    public PrinterWriter58mm(int parting, int width) throws IOException {
        super(parting, width);
    }
}
