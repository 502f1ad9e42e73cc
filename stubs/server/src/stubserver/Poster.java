/*
 * The stand-in poster handler (stubs/server): HandlerLocandina.ashx?idcinema&idevento&t&i&hash
 * draws a PNG for the film named by its title hash, or by idevento (a film code or a showtime id):
 * a plain colour field made from the film's hash, size by i (png-s small, png-l large).
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

final class Poster {

    private Poster() {
    }

    static Reply handle(Store store, Req req) throws Exception {
        Store.Film f;
        synchronized (store) {
            f = req.param("hash").isEmpty() ? null : store.filmByHash(req.param("hash"));
            if (f == null) f = store.film(req.param("idevento"));
            if (f == null) {
                Store.Event e = store.event(req.param("idevento"));
                f = e == null ? null : e.film;
            }
        }
        if (f == null) return Reply.status(404, "no poster");
        boolean small = req.param("i").endsWith("-s");
        int w = small ? 120 : 300, h = small ? 170 : 425;
        String hash = Store.hash(f);
        Color top = new Color(Integer.parseInt(hash.substring(0, 6), 16)), bottom = new Color(Integer.parseInt(hash.substring(6, 12), 16));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            float k = y / (float) h;
            g.setColor(new Color((int) (top.getRed() * (1 - k) + bottom.getRed() * k),
                    (int) (top.getGreen() * (1 - k) + bottom.getGreen() * k), (int) (top.getBlue() * (1 - k) + bottom.getBlue() * k)));
            g.drawLine(0, y, w, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.of("image/png", out.toByteArray());
    }
}
