/*
 * Reads a font sheet image, shows it in a scrollable Swing window and samples one pixel per
 * character dot on a fixed grid, then writes all 256 character codes as a text array of true/false
 * rows. main stores the two file names in static fields before the panel is built, since the
 * constructor loads the image from them, and calls exportFile on the event thread once the window
 * is shown. Each sampled pixel is inverted in the image, so the canvas shows where the grid fell
 * when it is next painted.
 */
package certa.vics.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Scans a font image and exports the character dots as a boolean array.
 */
public class FontScanner extends JPanel {

    private static final long serialVersionUID = 1L;

    private static String imgFileName;
    private static String destFileName;

    private BufferedImage image;

    private JPanel canvas;


    static final int IMG_WIDTH = 1060;
    static final int IMG_HEIGHT = 1540;

    static final int X0 = 10;  //px
    static final int Y0 = 10;  //px

    /**
     * Dots are DOT_STEP_X by DOT_STEP_Y pixels apart, and each further character column or row
     * adds a CHAR_STEP gap; the fractional gaps are summed before truncation to int.
     */
    static final double DOT_STEP_X = 13; //px
    static final double DOT_STEP_Y = 11; //px
    static final double CHAR_STEP_X = 5.4; //px
    static final double CHAR_STEP_Y = 8.2; //px

    static final int CHAR_WIDTH = 5;
    static final int CHAR_HEIGHT = 8;

    static final int COLUMNS_CNT = 15;
    static final int ROWS_CNT = 16;

    /**
     * Codes run down a column first: column col and row row give 0x10 + row + 16 * col, so 15
     * columns of 16 cover 0x10 to 0xFF and the lower codes stay all false.
     */
    static final int FIRST_CHAR_CODE = 0x10;

    /**
     * Exits with status 1 when the image cannot be read; ImageIO.read returns null when no reader
     * supports the file, which is turned into an IOException here.
     */
    public FontScanner() {
        try {
            image = ImageIO.read(new File(imgFileName));
            if (image == null)
                throw new IOException("Unsupported image format: " + imgFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        canvas = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(image, 0, 0, null);
            }
        };
        canvas.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));

        JScrollPane sp = new JScrollPane(canvas);

        setLayout(new BorderLayout());
        add(sp, BorderLayout.CENTER);
    }

//  : emRC                     dRC
//  1...5:    01234            01234
//            ooooo            *****
//            o   o            *   *
//            o   o ->         *   *
//            o   o            *   *
//            ooooo            *****.
//                             .....


    final boolean [][][] charData = new boolean[256][CHAR_HEIGHT][CHAR_WIDTH];

    void exportFile() throws Exception {
        for (int col=0; col<COLUMNS_CNT; col++) {
            for (int row=0; row<ROWS_CNT; row++) {
                for (int cy=0; cy<CHAR_HEIGHT; cy++) {
                    for (int cx=0; cx<CHAR_WIDTH; cx++) {

                        // Example: col 1, cx 2 gives 10 + 5.4 + 7 * 13 = 106.4, truncated to 106.
                        // The far corner, col 14 cx 4 and row 15 cy 7, lands at 1047, 1530, so the
                        // image must be at least 1048 by 1531 pixels or getRGB throws.
                        int px = (int)(X0 + col*CHAR_STEP_X + (col*CHAR_WIDTH + cx)*DOT_STEP_X);
                        int py = (int)(Y0 + row*CHAR_STEP_Y + (row*CHAR_HEIGHT + cy)*DOT_STEP_Y);

                        int color = image.getRGB(px, py);

                        int code = FIRST_CHAR_CODE + row + ROWS_CNT*col;

                        if(code  >= charData.length) {
                            throw new Exception("Invalid character code: " + code);
                        }

                        // getRGB returns -1 only for opaque pure white, so any other pixel counts
                        // as a set dot.
                        charData[code][cy][cx] = color != -1;

                        image.setRGB(px, py, ~color);
                    }
                }
            }
        }

        // Each code becomes a braced block headed by its two-digit hex code, with one braced row
        // per dot line; true is padded with a space to the width of false, and no comma follows
        // the last row or the last code.
        try(OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(destFileName), "UTF-8")) {

            final int height = charData[0].length;
            final int width = charData[0][0].length;

            for(int code=0; code < charData.length; code++) {

                w.write("{ // 0x" + (code < 16 ? "0" : "") + Integer.toHexString(code) + "\n");

                for(int y=0; y<height; y++) {
                    w.write("{");

                    for(int x=0; x<width; x++) {
                        boolean b = charData[code][y][x];

                        w.write(b ? " true" : "false");

                        if(x < width-1)
                            w.write(", ");
                        else
                            //end of row
                            w.write("}" + (y < height-1 ? "," : "") + "\n");

                    }
                }

                w.write("}" + (code < charData.length-1 ? "," : "") + "\n");

            }
        }

    }

    /**
     * Without both file names only the usage text is printed. Export failures print the stack
     * trace and exit with status 1.
     */
    public static void main(String[] args) {
        if(args.length < 2) {
            System.out.println("Command line parameters: <image_file> <dest_file>");
            System.out.println("");
            System.out.println("Image file must be PNG with black/wite palette");
        }
        else {
            imgFileName = args[0];
            destFileName = args[1];

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JFrame frame = new JFrame("FontScanner");
                    FontScanner panel = new FontScanner();

                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setContentPane(panel);
                    frame.setSize(800, 600);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);

                    try {
                        panel.exportFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            });
        }
    }

}
