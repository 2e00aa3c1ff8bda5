/*
 * Builds LicenseState from JSON through TestSupport.license and checks its fields, both grant
 * checks and both shortLabel forms against tables of cases. The JSON of each row is also the
 * assertion message, so a failing row names itself. The pt-BR qualifier makes shortLabel(context)
 * read the Brazilian Portuguese resources.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static site.priridor.pipocaplay.TestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Licence JSON (Portuguese keys), what it grants, and its short label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class LicenseStateTest {
    /** Licence from JSON written with single quotes. */
    static LicenseState lic(String json) {
        // Every single quote becomes a double quote, so the cases need no escapes; a value with an
        // apostrophe would be converted as well.
        return TestSupport.license(json.replace('\'', '"'));
    }

    @Test
    public void readsPortugueseKeysAndKeepsDefaults() {
        LicenseState empty = lic("{}");
        // An empty object grants nothing and keeps the defaults: plan "teste", its name, and -1
        // for an unknown trial.
        assertFalse(empty.registered || empty.allowed || empty.hasManagedList());
        assertEquals("teste|Teste grátis|-1", empty.plan + "|" + empty.planName + "|" + empty.trialRemainingSeconds);

        // JSON null is not the text "null"; a negative trial countdown reads as expired (0), not unknown (-1).
        LicenseState paid = lic("{'plano':'app_anual','testeRestanteSegundos':-30,'appPagoAte':null,'listaVencimento':null,"
                + "'lista':{'dns':'http://m','usuario':'mu'}}");
        // "|0|" means an empty plan name, a trial of 0, and both expiry fields empty. The lista
        // object here holds only dns and usuario, and hasManagedList is still false.
        assertEquals("|0|", paid.planName + "|" + paid.trialRemainingSeconds + "|" + paid.appExpiry + paid.listExpiry);
        assertFalse(paid.hasManagedList());
    }

    @Test
    public void keepsReserveSlotsOneAndTwoAndRewritesTheBrand() {
        LicenseState s = lic("{'planoNome':'Pipoca Play Max','mensagem':'PIPOCA PLAY: pipoca play','listasReserva':["
                + "{'slot':2,'dns':'d2','usuario':'u2','senha':'p2'},{'slot':3,'nome':'T','dns':'d3'},{'dns':'d0'},'x',"
                + "{'slot':1,'nome':'Um','dns':'d1','usuario':'u1','senha':'p1'}]}");
        // Slots 1 and 2 land in reserve1 and reserve2 whatever their order in the array, while
        // slot 3, the item without a slot and the bare string are ignored. Slot 2 has no nome, so
        // its name defaults to "Reserva 2".
        assertTrue(s.hasReservePayload);
        assertEquals("Um d1 u1 p1|Reserva 2 d2 u2 p2", String.join(" ", s.reserve1Name, s.reserve1Dns, s.reserve1User,
                s.reserve1Pass) + "|" + String.join(" ", s.reserve2Name, s.reserve2Dns, s.reserve2User, s.reserve2Pass));
        // The brand is rewritten in the plan name and in its upper-case form in the message, but
        // the lower-case form in the message is left as it is.
        assertEquals("PririDor Max|PRIRIDOR: pipoca play", s.planName + "|" + s.message);

        LicenseState none = lic("{'listasReserva':[]}");
        // Even an empty reserve array sets hasReservePayload, and both reserve DNS fields are then
        // empty.
        assertTrue(none.hasReservePayload);
        assertEquals("", none.reserve1Dns + none.reserve2Dns);
    }

    @Test
    public void grantsFollowThePlanOrSeparateValidity() {
        // canUseManagedList needs liberado plus either the list plan or, when validadesSeparadas
        // is set, listaLiberada; in that mode the plan alone no longer grants the list.
        // canUseReserves needs liberado plus either a non-trial plan or validadesSeparadas.
        String[][] cases = { // {json, canUseManagedList canUseReserves}
                {"{'liberado':true,'plano':'app_lista_mensal'}", "true true"},
                {"{'liberado':true,'plano':'app_anual'}", "false true"},
                {"{'liberado':true,'plano':'teste'}", "false false"},
                {"{'liberado':false,'plano':'app_lista_mensal'}", "false false"},
                {"{'liberado':true,'validadesSeparadas':true,'listaLiberada':true}", "true true"},
                {"{'liberado':true,'plano':'app_lista_mensal','validadesSeparadas':true}", "false true"},
                {"{'validadesSeparadas':true,'listaLiberada':true}", "false false"},
        };
        for (String[] c : cases) {
            LicenseState s = lic(c[0]);
            assertEquals(c[0], c[1], s.canUseManagedList() + " " + s.canUseReserves());
        }
    }

    @Test
    public void labelsInFixedAndResourceTexts() {
        // Durations in worked form: 90061 s is 1 day, 1 hour and 61 s, giving "1d 1h"; 3900 s
        // gives "1h 05min"; -50 s gives "0h 00min". With validadesSeparadas, the fixed text uses
        // "-" and unpadded minutes (3700 s gives "1h 1min"), while the resource text uses "•" and
        // "01min".
        String[][] cases = { // {json, shortLabel(), shortLabel(context) from pt-BR resources, "=" if the same}
                {"{'statusLicenca':'bloqueado'}", "Acesso bloqueado", "="},
                {"{'statusLicenca':'seguranca'}", "Acesso bloqueado", "="},
                {"{'plano':'app_anual','restanteSegundos':9999}", "Acesso vencido", "="},
                {"{'liberado':true,'restanteSegundos':90061}", "Teste grátis • 1d 1h", "="},
                {"{'liberado':true,'restanteSegundos':3900}", "Teste grátis • 1h 05min", "="},
                {"{'liberado':true,'plano':'app_lista_mensal','restanteSegundos':183600}",
                        "App + Lista • 2d 3h restantes", "="},
                {"{'liberado':true,'plano':'app_anual','restanteSegundos':-50}",
                        "Somente App • 0h 00min restantes", "="},
                // Separate validity comes first, even when not allowed.
                {"{'validadesSeparadas':true,'temAppAnual':true,'appRestanteSegundos':90061}", "App pago - 1d 1h", "App pago • 1d 1h"},
                {"{'validadesSeparadas':true,'temAppAnual':true,'testeRestanteSegundos':999}", "App anual vencido", "="},
                {"{'liberado':true,'plano':'app_anual','validadesSeparadas':true,'restanteSegundos':999}",
                        "Teste do app - sincronizando", "="},
                {"{'liberado':true,'validadesSeparadas':true,'restanteSegundos':90061}", "Teste gratis - 1d 1h", "Teste grátis • 1d 1h"},
                {"{'liberado':true,'validadesSeparadas':true,'testeRestanteSegundos':3700}", "Teste gratis - 1h 1min", "Teste grátis • 1h 01min"},
                {"{'liberado':true,'validadesSeparadas':true,'restanteSegundos':999,'testeRestanteSegundos':-1}",
                        "Teste do app encerrado", "="},
        };
        for (String[] c : cases) {
            LicenseState s = lic(c[0]);
            assertEquals(c[0], c[1], s.shortLabel());
            assertEquals(c[0], "=".equals(c[2]) ? c[1] : c[2], s.shortLabel(app()));
        }
        // With a null context, shortLabel falls back to the fixed text of row 7, the paid-app
        // case.
        assertEquals("App pago - 1d 1h", lic(cases[7][0]).shortLabel(null));
    }
}
