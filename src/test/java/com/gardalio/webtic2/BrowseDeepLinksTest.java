package com.gardalio.webtic2;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.gardalio.webtic2.BrowseFilmsTest.screen;
import static com.gardalio.webtic2.BrowseFilmsTest.state;
import static com.gardalio.webtic2.BrowseFilmsTest.text;
import static org.junit.Assert.assertEquals;

/** The app's links open the cinema card, the cinema choice for a film, the film card. */
@RunWith(RobolectricTestRunner.class)
public class BrowseDeepLinksTest {

    /**
     * Builds MainActivity with an ACTION_VIEW intent for the link; setup takes it through create,
     * start and resume, so the link is handled as on launch.
     */
    static MainActivity open(String link) throws Exception {
        StubServers.start();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void linksOpenTheCinemaCardTheCinemaChoiceAndTheFilmCard() throws Exception {
        // A cinema link takes either a numeric id or a lowercase name with underscores, and both
        // open the card.
        MainActivity main = open("ilregnodelcinema://cinema/1201");
        assertEquals("Regno Del Cinema Brescia", text(screen(main, SchedaCinemaFragment.class).getView(), R.id.nome));

        main = open("ilregnodelcinema://cinema/multisala_lago");
        assertEquals("Multisala Lago", text(screen(main, SchedaCinemaFragment.class).getView(), R.id.nome));

        // A film link opens the cinema choice, with the title uppercased.
        main = open("ilregnodelcinema://film/503");
        assertEquals("PIANETA ROSSO: RITORNO", text(screen(main, ScegliCinemaFragment.class).getView(), R.id.titolo));

        main = open("ilregnodelcinema://schedafilm/gatti_in_fuga");
        assertEquals("GATTI IN FUGA", text(screen(main, SchedaFilmFragment.class).getView(), R.id.titolo));
        // The film card link also makes film 504 the current film.
        assertEquals("504", state().getCurFilm().get("iCodFilm"));
    }
}
