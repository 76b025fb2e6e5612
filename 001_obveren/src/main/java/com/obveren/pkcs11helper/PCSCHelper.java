/*
 * Finds smart cards in PC/SC readers through javax.smartcardio, keeps those whose ATR carries one
 * of a few accepted card names, and sends APDUs to a chosen card to change or unblock its PIN. The
 * constructor points the provider at a system PC/SC library. listReaders then fills three parallel
 * lists (readers, cards and card types) that share one position per card, and conectar opens a
 * channel to the card at index. sendAPDU and sendAPDU_Get reconnect and resend once on failure and
 * collect 61xx replies through getResponse. cambiarPIN and desbloquearPIN read codes from dialogs,
 * then send a fixed select, select, command sequence.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PCSCHelper
{	
    /**
     * Logs under PKCS11Helper's class name, so this class's output is grouped with that logger.
     */
    static Logger log = LogManager.getLogger( PKCS11Helper.class.getName() );

    /**
     * Copied from cardType in conectar; holds a code from 1 to 4 as assigned by checkFNMT.
     */
    public byte	currentCardType;
    /**
     * Shared position into cards, cardType and terminalWithCard used by conectar; the caller must
     * set it after listReaders, since the initial -1 makes conectar's list lookups throw.
     */
    public int index  = -1;
    public Card card;
    public CardChannel channel;
    public List<CardTerminal> terminals;
    /**
     * Cards that passed checkFNMT, kept in the same order as terminalWithCard and cardType;
     * disconnect resets each card held here.
     */
    public final ArrayList<Card>		cards 	= new ArrayList<Card>();
    public ArrayList<Byte> cardType;
    
    /**
     * Readers holding the accepted cards; conectar reconnects through the entry at index.
     */
    private ArrayList<CardTerminal> terminalWithCard;
    
    /**
     * Select by name (INS A4, P1 04) with an 11-byte name; both PIN operations send it first.
     */
    private final byte[]	commandSelectMaster = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};
    /**
     * Select by file identifier (P1 00, two data bytes); it relies on the select sent just before
     * it.
     */
    private final byte[]	commandSelectPin	= {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
    /**
     * Header only; sendCommandsPinChange appends Lc and the data.
     */
    private final byte[]	commandUnlockPin	= {(byte) 0x90, 0x24, 0x00, 0x00};
    /**
     * Header only; desbloquearTarjeta appends Lc and the data.
     */
    private final byte[]	commandUnlockCard	= {(byte) 0x90, 0x2C, 0x00, 0x00};    
    
	public PCSCHelper()
	{
		log.debug("INICIO PCSCHelper");
	    String sistemaOperativo = System.getProperty("os.name").toLowerCase();
	    log.debug("OS: " + sistemaOperativo);
	    String arch = System.getProperty("os.arch").toLowerCase();
		log.debug("Arch: " + arch);
		
		File pcscLibrary;
	    // With this set to false, the provider leaves 61xx status words to this class, and
	    // getResponse fetches the remaining bytes.
	    System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
		
		// These properties are set here, before listReaders first calls
		// TerminalFactory.getDefault(), so the provider loads the library they name.
		if (sistemaOperativo.contains("linux")) 
		{
			Utilities.isLinux = true;
			
			String dist = Utilities.getLinuxDistribution().toLowerCase();
			if( dist.contains("ubuntu") )
			{
				pcscLibrary = new File("/lib/libpcsclite.so.1");
				if (!pcscLibrary.isFile()) 
				{
					// Any arch containing "64" other than aarch64 maps to x86_64, so "amd64" gives
					// /lib/x86_64-linux-gnu/libpcsclite.so.1.
					if( arch.contains("64") )
					{
						System.setProperty("sun.security.smartcardio.library", "/lib/" + (arch.equals("aarch64") ? "aarch64" : "x86_64") + "-linux-gnu/libpcsclite.so.1");
					}
					else
						System.setProperty("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
				}
			}
			else if( dist.contains("debian") )
			{
				// Same choice as the Ubuntu branch, but under /usr/lib.
				pcscLibrary = new File("/usr/lib/libpcsclite.so.1");
				if (!pcscLibrary.isFile()) 
				{
					if( arch.contains("64") )
					{
						System.setProperty("sun.security.smartcardio.library", "/usr/lib/" + (arch.equals("aarch64") ? "aarch64" : "x86_64") + "-linux-gnu/libpcsclite.so.1");
					}
					else
						System.setProperty("sun.security.smartcardio.library", "/usr/lib/i386-linux-gnu/libpcsclite.so.1");
				}
			}
			else if( dist.contains("fedora") )
			{
				
			}
			else if( dist.contains("openSUSE") )
			{
								
			}
		} 
		else if (sistemaOperativo.contains("mac")) 
		{
			Utilities.isMac = true;
		}
		log.debug("FIN PCSCHelper");
	}
	
    public byte[] toByteArray(ArrayList<Byte> list)
    {
        // Unboxes in order; a null element throws NullPointerException.
        byte[] data = new byte[list.size()];

        for (int i = 0; i < data.length; i++)
		{
            data[i] = list.get(i).byteValue();
        }

        return data;
    }
    
    public int[] toIntArray(ArrayList<Integer> list)
    {
        int[] data = new int[list.size()];

        for (int i = 0; i < data.length; i++)
		{
            data[i] = list.get(i).intValue();
        }

        return data;
    }
    
    public ArrayList<Byte> toListByte(char[] array)
	{
		ArrayList<Byte> list = new ArrayList<>();

		for(int i = 0; i < array.length; i++)
		{
			// The cast keeps only the low 8 bits, so 'é' (0x00E9) becomes byte -23 and chars above
			// 0xFF lose their high byte.
			list.add((byte)array[i]);
		}
		return list;
	}
	
	public ArrayList<Byte> toListByte(byte[] array)
	{
		ArrayList<Byte> list = new ArrayList<>();

		for(int i = 0; i < array.length; i++)
		{
			list.add(array[i]);
		}
		return list;
	}
	
	/**
	 * Returns readers whose card passed checkFNMT, or null if the reader list cannot be read; a
	 * failure on one reader is logged and that reader skipped.
	 */
	public ArrayList<CardTerminal> listReaders( byte type )
	{
	    log.debug("INICIO listReaders type=" + type);
		terminalWithCard = new ArrayList<>();
		// Resets every card from an earlier scan before the lists are rebuilt.
		disconnect();
		cards.clear();
		
	    log.debug("TerminalFactory.getDefault()");
		TerminalFactory factory = TerminalFactory.getDefault();
	
		try 
		{
		    log.debug("list()");
			terminals = factory.terminals().list();
		} catch (CardException ex) 
		{
			log.error("Exception:", ex);
			return null; 
		}
	
		cardType = new ArrayList<>();
		terminals.stream().forEach( (terminal) ->  
		{
			try 
			{
				if (terminal.isCardPresent()) 
				{
				    log.debug("connect()");
			    	Card cardAux = terminal.connect("*");
				    // checkFNMT appends to cardType only when it returns true, so cardType keeps
				    // the same positions as cards and terminalWithCard.
				    if( checkFNMT( cardAux.getATR(), type ) )
				    {
				    	terminalWithCard.add(terminal);
				    	cards.add(cardAux);
				    }
				}
			} catch (CardException ex) 
			{
				log.error("Exception:", ex);
			}
		});
		log.debug("FIN listReaders");
		return terminalWithCard;
	}
	
    /**
     * Reads a five-byte name and a two-byte id from the ATR. It then records a type code: 2 for
     * the ceres or fnmt names with id 0x430 or 0x500, 1 for those names with any other id, and,
     * only when type is 1, 3 for tif and 4 for dni.
     */
    private boolean checkFNMT(ATR atr, byte type)
    {
        log.debug("INICIO checkFNMT type: " + type + " ATR: " + Utilities.bytesToHex(atr.getBytes()));
    	boolean result = true;
    	
    	// ATR shorter than the 21 bytes read below: padded with zeros, it names no card
    	byte[] array = Arrays.copyOf(atr.getBytes(), 21);
    	
    	// Big-endian short from ATR bytes 1 and 2, compared with conv1 to choose the layout.
    	short fn = ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN).getShort(1);
    	
    	byte[] ret;
    	byte[] rettypeOld = new byte[21];
    	byte[] rettype = new byte[20];
    	short id;
    	
		// ATR bytes 1-2 with this value shift the card name one position further
		short conv1 = (short) 0xEF00;
		
		byte[] ceres = {0x43, 0x45, 0x52, 0x45, 0x53};				// CERES
		byte[] fnmt = {0x46, 0x4E, 0x4D, 0x54};						// FNMT
		byte[] tif = {0x54, 0x49, 0x46};
		byte[] dni = {0x44, 0x4E, 0x49};
		
		if (fn == conv1)
		{
			// Shifted layout: the name comes from ATR bytes 8 to 12 and the id from bytes 16 and
			// 17.
			id = ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN).getShort(16);
			ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN).get(rettypeOld);
			ret = Arrays.copyOfRange(rettypeOld, 8, 13);
		}
		else 
		{
			// Plain layout: the name comes from bytes 7 to 11 and the id from bytes 15 and 16.
			id = ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN).getShort(15);
			ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN).get(rettype);
			ret = Arrays.copyOfRange(rettype, 7, 12);
		}
	
		// fnmt matches on the first four name bytes only, so the fifth byte may be anything.
		if (Arrays.equals(ret, ceres) || Arrays.equals(Arrays.copyOf(ret, 4), fnmt)) 
		{	
			if ( id == 0x430 ) 
			{
				cardType.add((byte)2);
			}
			else if ( id == 0x500 ) 
			{
				cardType.add((byte)2);
			}
			else
			{
				cardType.add((byte)1);
			}
		} 
		else if (type == (byte)1 && Arrays.equals(Arrays.copyOf(ret, 3), tif)) 
		{
			cardType.add((byte)3);
		}
		else if (type == (byte)1 && Arrays.equals(Arrays.copyOf(ret, 3), dni)) 
		{
			cardType.add((byte)4);
		}
		else 
		{
			result = false;
		}
		
		log.debug("FIN checkFNMT result = " + result);
		return result;
    }
	
	/**
	 * Resets the card at index and reconnects through its reader with any protocol. It stores the
	 * new Card in cards and opens the basic channel, which getResponse and both sendAPDU methods
	 * use; it returns false if the reset or connect fails.
	 */
	public boolean conectar()
	{
	    log.debug("INICIO conectar");
		currentCardType= cardType.get(index);
		
		try 
		{
			card = cards.get(index);
			log.debug("disconnect");
			card.disconnect(true);
			log.debug("connect");
			card = terminalWithCard.get(index).connect("*");
			cards.set(index, card);
		} catch (CardException ex) 
		{
			log.error("Exception:", ex);
			return false;
		}
		channel = card.getBasicChannel();
		log.debug("FIN conectar");
		return channel != null;
	}
	
	public void disconnect()
	{
	    log.debug("INICIO disconnect");
		cards.stream().forEach( (c) ->  
		{
			try 
			{
				// Errors are ignored so that one failed reset does not stop the rest.
				c.disconnect(true);
			} catch (CardException ex) {}
		});
		log.debug("FIN disconnect");
	}
	
	/**
	 * Sends GET RESPONSE (INS C0) with Le taken from the low byte of the last status word and
	 * appends each reply's data. It repeats while the status is 61xx; for example, 0x6110 asks for
	 * 16 bytes. Returns null if any transmit fails.
	 */
	byte[] getResponse(short m_SW) 
	{
	    ArrayList<Byte> response = new ArrayList<>();
		byte[]	apdu	= {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};
		
		response.clear();
	
		ResponseAPDU	answer;
	
		do 
		{
			try 
			{
			 	apdu[4] = (byte) (m_SW & 0xFF);
			
				answer = channel.transmit(new CommandAPDU(apdu));
			} catch (CardException ex) 
			{
				log.error("Exception:", ex);
				return null; 
			}
	
			byte[]	aux = answer.getData();
	
			for (int i = 0; i < aux.length; i++) 
			{
			    response.add(aux[i]);
			}		
			m_SW = (short) answer.getSW();
		} while ((answer.getSW() & 0xFF00) == 0x6100);
	
		return toByteArray(response);
	}
	
	/**
	 * Returns the card's status word as a short, 0x9000 after a completed 61xx chain, 0x6F00 if
	 * that chain fails, or -1 when nothing could be sent. Callers must compare with (short)
	 * 0x9000, since 0x9000 is negative as a short.
	 */
	public short sendAPDU(byte[] apdu, boolean retrans)
	{
        ResponseAPDU answer = null;
		try
		{
			answer = channel.transmit(new CommandAPDU(apdu));
		} catch (CardException ex) 
		{
			log.error("Exception:", ex);
			// One reconnect and resend; if conectar fails, answer stays null and -1 is returned.
			if (conectar()) 
			{
				try 
				{
				    answer = channel.transmit(new CommandAPDU(apdu));
				} catch (CardException ex1) 
				{
					log.error("Exception:", ex1);
					return -1; 
				}
			}			
		}
		
		if(answer == null)
		{
			return -1;
		}
		
		// With retrans set, any status other than 9000 or 61xx causes a 300 ms wait, a reconnect
		// and one resend; if conectar fails, the first answer is kept.
		if(retrans && ((answer.getSW() & 0xFF00) != 0x6100) && answer.getSW() != 0x9000)
        {
            try
            {
                Thread.sleep(300);
                
            } catch (InterruptedException ex)
            {
                log.error("Exception:", ex);
            }
			
			if (conectar()) 
			{
				try 
				{
					answer = channel.transmit(new CommandAPDU(apdu));
				} catch (CardException ex) 
				{
					log.error("Exception:", ex);
					return -1;
				}
			}
        }
				
		if ((answer.getSW() & 0xFF00) == 0x6100) 
		{
			// The fetched bytes are dropped; only whether the fetch worked is reported.
			byte[]	response = getResponse((short) answer.getSW());
			if (response != null) 
			{
				return (short) 0x9000; // OK
			}
			else 
			{
				return (short) 0x6F00;
			}
		} 
		else 
		{
			return ((short) answer.getSW());
		}
	}
	
	/**
	 * Same send, reconnect and retry steps as sendAPDU, always with retry. It returns the data of
	 * a 9000 reply, the bytes collected by getResponse for 61xx, and null for any other status or
	 * failure.
	 */
	public byte[] sendAPDU_Get(byte[] apdu) throws CardException 
	{
        ResponseAPDU answer = null;
		
		try 
		{
			answer = channel.transmit(new CommandAPDU(apdu));
		} catch (CardException ex) 
		{
			log.error("Exception:", ex);
			if (conectar()) 
			{
				try 
				{
					answer = channel.transmit(new CommandAPDU(apdu));
				} catch (CardException ex1) 
				{
					log.error("Exception:", ex1);
					return null; 
				}
			}
		}
		
		if(answer == null)
		{
			return null;
		}
		
		if(((answer.getSW() & 0xFF00) != 0x6100) && answer.getSW() != 0x9000)
        {
                          
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException ex)
            {
                log.error("Exception:", ex);
            }
                  
            if( conectar() )
            {
                try 
                {
                    answer = channel.transmit(new CommandAPDU(apdu));
                } catch (CardException ex)
                {
                    log.error("Exception:", ex);
                    return null;
                }
            }
        }
				
		if ((answer.getSW() & 0xFF00) == 0x6100) 
		{
			return getResponse( ((short) answer.getSW()) );
		} 
		else
		{
			if( answer.getSW() != 0x9000 )
			{
				return null;
			}
			return answer.getData();
		}
	} 
	
	/**
	 * Returns 0 when all three commands get 9000, and 2 as soon as one does not.
	 */
	private int sendCommandsPinChange(char[] pin, char[] newPIN)
	{
	    log.debug("INICIO sendCommandsPinChange");
		log.debug("sendAPDU commandSelectMaster");
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();
        
        for (byte b : commandSelectMaster)
        {
            pbSendBuffer.add(b);
        }
        
        short sw = sendAPDU(toByteArray(pbSendBuffer), true);
        if( sw != (short) 0x9000 )
        {
            log.debug("FIN sendCommandsPinChange");
            return 2;
        }
        
        pbSendBuffer.clear();
		log.debug("sendAPDU commandSelectPin");
        
        for (byte b : commandSelectPin)
        {
            pbSendBuffer.add(b);
        }
        
        sw = sendAPDU(toByteArray(pbSendBuffer), true);
        if( sw != (short) 0x9000 )
        {
            log.debug("FIN sendCommandsPinChange");
            return 2;
        }

        pbSendBuffer.clear();
		log.debug("sendAPDU commandUnlockPin");
        
        for (byte b : commandUnlockPin)
        {
            pbSendBuffer.add(b);
        }
        
        // Lc counts the 0x01 byte, two length bytes and both codes; for 4 and 6 chars that is 13.
        // The cast keeps only the low 8 bits, so the total must stay within 255.
        pbSendBuffer.add((byte) (3 + pin.length + newPIN.length));
        
        pbSendBuffer.add((byte) 0x01);
        pbSendBuffer.add((byte) pin.length);
        
        for (int i = 0; i < pin.length; i++)
        {
            pbSendBuffer.add((byte) pin[i]);
        }
        
        pbSendBuffer.add((byte) newPIN.length);
        
        for (int i = 0; i < newPIN.length; i++)
        {
            pbSendBuffer.add((byte) newPIN[i]);
        }
        
        sw = sendAPDU(toByteArray(pbSendBuffer), true);
        if( sw != (short) 0x9000)
        {
            log.debug("FIN sendCommandsPinChange");
            return 2;
        }

        log.debug("FIN sendCommandsPinChange");
        return 0;
	}
	
	/**
	 * Returns 1 if either dialog yields no password, otherwise the result of sendCommandsPinChange
	 * (0 or 2).
	 */
	public int cambiarPIN(Frame frame)
	{
	    log.debug("INICIO cambiarPIN");
        int result = 0;
        KeyStore.PasswordProtection passwordProtection;
        KeyStore.PasswordProtection newPasswordProtection;

        PasswordDialogRunnable runnable = new PasswordDialogRunnable(frame, 0, false);
        // run() is called directly, so each dialog runs on the caller's thread before the next
        // step.
        runnable.run();
        passwordProtection	= runnable.getPasswordProtection();

        if (passwordProtection != null) 
        {
            runnable = new PasswordDialogRunnable(frame, 1, true);
            runnable.run();
            newPasswordProtection	= runnable.getPasswordProtection();

            if( newPasswordProtection != null )
            {
                char[]	pin		= passwordProtection.getPassword();
                char[]	newPIN	= newPasswordProtection.getPassword();

                result = sendCommandsPinChange(pin, newPIN);
            }
            else
            {
                result = 1;
                log.debug("newPasswordProtection = NULL");
            }
        }
        else
        {
            result = 1;
            log.debug("passwordProtection = NULL");
        }

        log.debug("FIN cambiarPIN");
        return result;
	}
	
	/**
	 * Sends the two selects, then commandUnlockCard with the unlock code, the new PIN's length
	 * byte and the new PIN. Returns true only if all three replies are 9000.
	 */
	private boolean desbloquearTarjeta( char[]	pin, char[]	unlock)
	{
	    log.debug("INICIO desbloquearTarjeta");
	    log.debug("sendAPDU commandSelectMaster");
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();
        short sw;
        
        for (byte b : commandSelectMaster)
        {
            pbSendBuffer.add(b);
        }
        
        sw = sendAPDU(toByteArray(pbSendBuffer), true);
        if( sw != (short) 0x9000)
        {
             log.debug("FIN desbloquearTarjeta");
            return false;
        }

        pbSendBuffer.clear();
        log.debug("sendAPDU commandSelectPin");
        for (byte b : commandSelectPin)
        {
            pbSendBuffer.add(b);
        }
        
        sw = sendAPDU(toByteArray(pbSendBuffer), true);
        if( sw != (short) 0x9000)
        {
            log.debug("FIN desbloquearTarjeta");
            return false;
        }
        
        pbSendBuffer.clear();       
        log.debug("sendAPDU commandUnlockCard");
        for (byte b : commandUnlockCard)
        {
            pbSendBuffer.add(b);
        }
        
        // 17 counts 16 unlock bytes plus the length byte, so Lc matches the data only when unlock
        // holds 16 chars; a 6-char pin gives 23.
        pbSendBuffer.add((byte) (17 + pin.length));
 
        for (int i = 0; i < unlock.length; i++)
        {
           pbSendBuffer.add((byte) unlock[i]);
        }
        
        pbSendBuffer.add((byte) pin.length);
        
        for (int i = 0; i < pin.length; i++)
        {
            pbSendBuffer.add((byte) pin[i]);
        }
        
        sw = sendAPDU( toByteArray(pbSendBuffer), true );
        if( sw != (short) 0x9000)
        {
            log.debug("FIN desbloquearTarjeta NO OK");
            return false;
        }

        log.debug("FIN desbloquearTarjeta OK");
        return true;
	}
	
	/**
	 * The first dialog gives the unlock code and the second the new PIN. They are passed to
	 * desbloquearTarjeta in reverse order, matching its pin and unlock parameters. Returns 0 on
	 * success, 1 if a dialog yields nothing, and 2 if the card rejects a command.
	 */
	public int desbloquearPIN(Frame frame)
	{
	    log.debug("INICIO desbloquearPIN");
        KeyStore.PasswordProtection passwordProtection;
        KeyStore.PasswordProtection newPasswordProtection;
        int result;

        PasswordDialogRunnable runnable = new PasswordDialogRunnable(frame, 2, false);
        runnable.run();
        passwordProtection	= runnable.getPasswordProtection();

        if( passwordProtection != null )
        {
            runnable = new PasswordDialogRunnable(frame, 1, true);
            runnable.run();
            newPasswordProtection	= runnable.getPasswordProtection();
            
            if( newPasswordProtection != null )
            {
                if( desbloquearTarjeta(newPasswordProtection.getPassword(), passwordProtection.getPassword() ) )
                {
                     result = 0;
                }
                else
                {
                    result = 2;
                }
            }
            else
            {
                result = 1;
            }
        }
        else
        {
            result = 1;
        }
        log.debug("FIN desbloquearPIN result = " + result);
        return result;
	}
}
