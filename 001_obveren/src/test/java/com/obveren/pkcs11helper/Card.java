package com.obveren.pkcs11helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * La tarjeta de las pruebas: el stand-in stubs/CeresCard.java en el lector virtual de pcscd (stubs/setup.sh),
 * arrancado de nuevo desde stubs/card.txt para cada prueba.
 */
public class Card {

    /**
     * Unlock code the tests type for a blocked PIN.
     */
    public static final String UNLOCK = "0123456789ABCDEF";

    private static Process card;

    static {
        // Kills the card processes when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(Card::remove));
    }

    /**
     * Inserta una tarjeta nueva en el primer lector, con el estado de stubs/card.txt y las líneas dadas en lugar de
     * las suyas de la misma clave ("ATR ...", "EF 3F00/5015/5031 ...").
     */
    public static void insert(String... changes) throws Exception {
        // Removes any card first, including the one stubs/setup.sh starts, so exactly one card is
        // present afterwards.
        remove();
        // Port 35963 is the first reader and 35964 the second.
        start(35963, changes);
        waitCards(1);
    }

    /**
     * Inserta otra tarjeta en el segundo lector, como insert.
     */
    public static void add(String... changes) throws Exception {
        start(35964, changes);
        waitCards(2);
    }

    private static void start(int port, String... changes) throws Exception {
        // Each change replaces every line with the same key; lines with no matching change are
        // kept.
        List<String> lines = Files.readAllLines(Paths.get("stubs/card.txt")).stream().map(line -> {
            for (String change : changes) {
                line = key(line).equals(key(change)) ? change : line;
            }
            return line;
        }).collect(Collectors.toList());
        File file = File.createTempFile("card", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), lines);
        // Only the last started process is kept in this field; remove finds all of them by command
        // line instead.
        card = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CeresCard.java", file.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * For DF and EF lines the key is the first two words, otherwise the first word. "EF
     * 3F00/5015/5031 256 A0..." gives "EF 3F00/5015/5031", and "ATR 3B..." gives "ATR".
     */
    private static String key(String line) {
        String[] f = line.split(" ");
        return f[0].matches("DF|EF") && f.length > 1 ? f[0] + " " + f[1] : f[0];
    }

    /**
     * Saca la tarjeta del lector (también la que arranca stubs/setup.sh).
     */
    public static void remove() {
        // Processes whose command line is unavailable are left alone.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("CeresCard.java"))
                .forEach(ProcessHandle::destroy);
        try {
            waitCards(0);
        } catch (Exception ex) {
            // Unchecked, so remove can run as the shutdown hook's Runnable.
            throw new IllegalStateException(ex);
        }
    }

    private static void waitCards(int count) throws Exception {
        // Polls for up to 30 s (300 × 100 ms) until the number of readers with a card equals
        // count.
        for (int i = 0; i < 300; i++) {
            int found = 0;
            for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
                found += t.isCardPresent() ? 1 : 0;
            }
            if (found == count) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("tarjetas " + count);
    }

    /**
     * Conecta con la tarjeta como lo hacen los programas.
     */
    public static PCSCHelper connect() {
        PCSCHelper pcsc = new PCSCHelper();
        pcsc.listReaders((byte) 0);
        pcsc.index = 0;
        pcsc.conectar();
        return pcsc;
    }

    /**
     * Envía VERIFY con el PIN dado y devuelve la palabra de estado.
     */
    public static short verify(String pin) throws Exception {
        return with(c -> c.verifyPIN(new java.security.KeyStore.PasswordProtection(pin.toCharArray()), (byte) 0));
    }

    /**
     * Selecciona el fichero de clave k de ICC.Crypto y devuelve la palabra de estado.
     */
    public static short keyFile(int k) {
        PCSCHelper pcsc = connect();
        try {
            // Selects ICC.Crypto by name (Lc 0x0A for its 10 characters), then file 01 k inside
            // it. Only the second status word is returned.
            pcsc.sendAPDU(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, 'I', 'C', 'C', '.', 'C', 'r', 'y', 'p', 't', 'o'}, false);
            return pcsc.sendAPDU(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, (byte) k}, false);
        } finally {
            pcsc.disconnect();
        }
    }

    /**
     * Ejecuta la operación con la tarjeta conectada.
     */
    public static <T> T with(Op<T> op) throws Exception {
        PCSCHelper pcsc = connect();
        try {
            // Disconnects even if op throws.
            return op.run(new CeresCommand(pcsc));
        } finally {
            pcsc.disconnect();
        }
    }

    public interface Op<T> {
        T run(CeresCommand ceres) throws Exception;
    }
}
