/*
 * Chooses the DNS resolver used by the app's OkHttp clients: the system resolver, three fixed
 * public servers, a user-entered IP, or an automatic pick per host. Preferences hold the
 * configured mode, the manual IP and each host's last speed-test winner. effectiveModeForUrl reads
 * them, and dnsFor turns the mode into a Dns. optimize times one API request per mode in parallel
 * and saves the fastest. UdpDns queries its server directly over UDP, so the device's DNS settings
 * stay untouched.
 */
package site.priridor.pipocaplay;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Cliente DNS inteligente: oferece modos e autoteste sem trocar DNS do sistema. */
public final class NetworkOptimizer {
    public static final String MODE_SYSTEM="system";
    public static final String MODE_CLOUDFLARE="cloudflare";
    public static final String MODE_GOOGLE="google";
    public static final String MODE_QUAD9="quad9";
    public static final String MODE_MANUAL="manual";
    public static final String MODE_AUTO="auto";
    private static final String PREF_MODE="network_dns_mode";
    private static final String PREF_MANUAL="network_dns_manual";
    private static final String PREF_BEST_PREFIX="network_dns_best_";
    /**
     * Set by init so that apiClient, which takes no Context, can read preferences; volatile so a
     * value set on one thread is seen by others.
     */
    private static volatile Context appContext;
    private NetworkOptimizer(){}

    public static void init(Context context){ if(context!=null) appContext=context.getApplicationContext(); }
    /**
     * Any stored value that is not one of the six modes is treated as auto.
     */
    public static String configuredMode(Context context){ String m=Prefs.s(context,PREF_MODE); return isKnownMode(m)?m:MODE_AUTO; }
    public static void setConfiguredMode(Context context,String mode){ Prefs.put(context,PREF_MODE,isKnownMode(mode)?mode:MODE_AUTO); }
    public static String manualDns(Context context){ return Prefs.s(context,PREF_MANUAL).trim(); }
    /**
     * Only IP literals get past the first check, so getByName here only parses the text and
     * performs no lookup. On success the IP is saved and the mode switches to manual; otherwise
     * nothing is stored and false is returned.
     */
    public static boolean setManualDns(Context context,String dns){ String v=dns==null?"":dns.trim(); if(!isIpLiteral(v)) return false; try{ InetAddress.getByName(v); }catch(Exception e){ return false; } Prefs.put(context,PREF_MANUAL,v); Prefs.put(context,PREF_MODE,MODE_MANUAL); return true; }

    /** No modo automatico usa o melhor resolver salvo para o host; sem dados, usa o DNS do sistema. */
    public static String effectiveModeForUrl(Context context,String baseUrl){ String mode=configuredMode(context); if(MODE_AUTO.equals(mode)){ String host=hostOf(baseUrl); if(host.isEmpty()||isIpLiteral(host)) return MODE_SYSTEM; String saved=Prefs.s(context,bestKey(host)); return isResolverMode(saved)?saved:MODE_SYSTEM; } if(MODE_MANUAL.equals(mode)&&!isIpLiteral(manualDns(context))) return MODE_SYSTEM; return mode; }
    /**
     * Returns the host's saved winner whatever the configured mode is, or "" when the URL has no
     * host or no valid winner is saved.
     */
    public static String savedBestModeForUrl(Context context,String baseUrl){ String host=hostOf(baseUrl); if(host.isEmpty()) return ""; String saved=Prefs.s(context,bestKey(host)); return isResolverMode(saved)?saved:""; }

    /** Cliente para vídeo: sem limite de tempo total por chamada. */
    public static OkHttpClient streamClient(Context context,String baseUrl){ init(context); return buildClient(context,effectiveModeForUrl(context,baseUrl),15,20,20,0,true,false); }
    /** Cliente para APIs. */
    public static OkHttpClient apiClient(String baseUrl){ Context c=appContext; if(c==null) return new OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(35,TimeUnit.SECONDS).writeTimeout(20,TimeUnit.SECONDS).callTimeout(45,TimeUnit.SECONDS).followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).build(); return buildClient(c,effectiveModeForUrl(c,baseUrl),12,35,20,45,true,false); }

    /**
     * A callS of zero or less means no total call timeout, which the stream client relies on.
     * strictTest turns off UdpDns's fallback, so speed tests measure only the chosen resolver.
     */
    private static OkHttpClient buildClient(Context context,String mode,int connectS,int readS,int writeS,int callS,boolean retry,boolean strictTest){
        OkHttpClient.Builder b=new OkHttpClient.Builder().connectTimeout(connectS,TimeUnit.SECONDS).readTimeout(readS,TimeUnit.SECONDS).writeTimeout(writeS,TimeUnit.SECONDS).followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(retry);
        if(callS>0) b.callTimeout(callS,TimeUnit.SECONDS); else b.callTimeout(0,TimeUnit.MILLISECONDS);
        Dns dns=dnsFor(context,mode,strictTest);
        if(dns!=null) b.dns(dns);
        return b.build();
    }

    /**
     * System, auto, unknown strings, and manual mode without a valid saved IP all resolve through
     * Dns.SYSTEM; fallback stays on except in tests.
     */
    private static Dns dnsFor(Context context,String mode,boolean strictTest){
        if(MODE_CLOUDFLARE.equals(mode)) return new UdpDns("1.1.1.1",!strictTest);
        if(MODE_GOOGLE.equals(mode)) return new UdpDns("8.8.8.8",!strictTest);
        if(MODE_QUAD9.equals(mode)) return new UdpDns("9.9.9.9",!strictTest);
        if(MODE_MANUAL.equals(mode)){ String d=context==null?"":manualDns(context); if(isIpLiteral(d)) return new UdpDns(d,!strictTest); }
        return Dns.SYSTEM;
    }

    /**
     * no_playlist and invalid_host are reported on the caller's thread; every other result arrives
     * on a background thread. The test URL is the server's player_api.php with the account's
     * credentials.
     */
    public static void optimize(Context context,ActivePlaylist active,Callback<TestResult> callback){
        init(context);
        if(active==null||!active.valid()){ callback.error("no_playlist"); return; }
        String server=normalizeBase(active.dns);
        String host=hostOf(server);
        if(host.isEmpty()){ callback.error("invalid_host"); return; }
        String url=server+"/player_api.php?username="+Uri.encode(active.user)+"&password="+Uri.encode(active.pass);
        // Host por IP não sofre resolução DNS.
        if(isIpLiteral(host)){ new Thread(()->{ long ms=measure(context,url,MODE_SYSTEM); callback.ok(new TestResult(MODE_SYSTEM,ms>0?ms:0,false,host)); },"pipoca-net-ip-test").start(); return; }
        // Manual mode joins the race only when a valid IP is saved.
        ArrayList<String>modes=new ArrayList<>(); modes.add(MODE_SYSTEM); modes.add(MODE_CLOUDFLARE); modes.add(MODE_GOOGLE); modes.add(MODE_QUAD9); if(isIpLiteral(manualDns(context))) modes.add(MODE_MANUAL);
        Context app=context.getApplicationContext();
        // One thread per mode times all resolvers at once. The smallest positive time wins, and a
        // tie goes to the result that finished first: system 420, cloudflare -1 and google 310
        // picks google. The winner is saved for the host and the mode becomes auto, so
        // effectiveModeForUrl uses it. When no mode succeeds, all_failed is sent.
        new Thread(()->{ ExecutorService ex=Executors.newFixedThreadPool(modes.size()); ExecutorCompletionService<TestResult>cs=new ExecutorCompletionService<>(ex); try{ for(String mode:modes) cs.submit(()->{ long ms=measure(app,url,mode); return new TestResult(mode,ms,true,host); }); TestResult best=null; for(int i=0;i<modes.size();i++){ TestResult r=cs.take().get(); if(r.millis>0&&(best==null||r.millis<best.millis)) best=r; } if(best!=null){ Prefs.put(app,bestKey(host),best.mode); Prefs.put(app,PREF_MODE,MODE_AUTO); callback.ok(best); } else callback.error("all_failed"); }catch(Exception e){ callback.error("test_failed"); }finally{ ex.shutdownNow(); } },"pipoca-network-optimizer").start();
    }

    /**
     * Short timeouts, no retries and strict DNS make a failing resolver count as a failure. The
     * time covers DNS, connect, headers and, through request(1), the first body byte; any HTTP
     * status counts as success. Returns at least 1 on success and -1 on any exception.
     */
    private static long measure(Context context,String url,String mode){
        try{ OkHttpClient client=buildClient(context,mode,4,5,5,7,false,true); Request req=new Request.Builder().url(url).header("Accept","application/json, text/plain, */*").header("Connection","close").header("User-Agent","Mozilla/5.0 (Linux; Android TV) PririDor/1.0").get().build(); long start=SystemClock.elapsedRealtime(); try(Response res=client.newCall(req).execute()){ if(res.body()!=null) try{ res.body().source().request(1); }catch(Exception ignored){} return Math.max(1,SystemClock.elapsedRealtime()-start); } }catch(Exception ignored){ return -1; }
    }

    /**
     * Returns only the lower-cased host, or "" when there is none or parsing throws.
     */
    public static String hostOf(String server){ try{ String h=Uri.parse(normalizeBase(server)).getHost(); return h==null?"":h.trim().toLowerCase(Locale.ROOT); }catch(Exception e){ return ""; } }
    private static String normalizeBase(String server){ String base=server==null?"":server.trim(); if(!base.startsWith("http://")&&!base.startsWith("https://")) base="http://"+base; while(base.endsWith("/")) base=base.substring(0,base.length()-1); return base; }
    private static String bestKey(String host){ return PREF_BEST_PREFIX+Integer.toHexString(host.toLowerCase(Locale.ROOT).hashCode()); }
    private static boolean isKnownMode(String m){ return MODE_AUTO.equals(m)||isResolverMode(m); }
    private static boolean isResolverMode(String m){ return MODE_SYSTEM.equals(m)||MODE_CLOUDFLARE.equals(m)||MODE_GOOGLE.equals(m)||MODE_QUAD9.equals(m)||MODE_MANUAL.equals(m); }
    public static boolean isIpLiteral(String value){ if(value==null) return false; String v=value.trim(); if(v.isEmpty()) return false; if(v.indexOf(':')>=0) return v.matches("[0-9a-fA-F:%.]+")&&v.contains(":"); String[]p=v.split("\\."); if(p.length!=4) return false; for(String part:p){ if(part.isEmpty()||part.length()>3) return false; try{ int n=Integer.parseInt(part); if(n<0||n>255) return false; }catch(Exception e){ return false; } } return true; }

    /** Resolver DNS via UDP (A e AAAA); em falha cai no DNS do sistema fora do teste. */
    private static final class UdpDns implements Dns{ private final String server; private final boolean gracefulFallback; UdpDns(String server,boolean gracefulFallback){ this.server=server; this.gracefulFallback=gracefulFallback; }
        /**
         * A (type 1) and then AAAA (type 28) are queried, and the results are merged in that order
         * without duplicates; either query may fail on its own. If both yield nothing, fallback
         * mode asks the system resolver; otherwise an UnknownHostException is thrown carrying the
         * last query error.
         */
        @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException { if(hostname==null||hostname.trim().isEmpty()) throw new UnknownHostException("hostname vazio"); if(isIpLiteral(hostname)) return Collections.singletonList(InetAddress.getByName(hostname)); Set<InetAddress>set=new LinkedHashSet<>(); Exception last=null; try{ set.addAll(query(hostname,1)); }catch(Exception e){ last=e; } try{ set.addAll(query(hostname,28)); }catch(Exception e){ last=e; } if(!set.isEmpty()) return new ArrayList<>(set); if(gracefulFallback) return Dns.SYSTEM.lookup(hostname); UnknownHostException out=new UnknownHostException("DNS "+server+" nao resolveu "+hostname); if(last!=null) out.initCause(last); throw out; }
        /**
         * The id is the low 16 bits of nanoTime. Connecting to port 53 limits replies to that
         * server. The 1800 ms timeout bounds each query, so one lookup waits up to about 3.6 s.
         */
        private List<InetAddress> query(String hostname,int type)throws IOException{ int id=(int)(System.nanoTime()&0xffff); byte[]req=buildQuery(hostname,type,id); InetAddress addr=InetAddress.getByName(server); DatagramSocket socket=new DatagramSocket(); try{ socket.setSoTimeout(1800); socket.connect(new InetSocketAddress(addr,53)); socket.send(new DatagramPacket(req,req.length)); byte[]buf=new byte[4096]; DatagramPacket packet=new DatagramPacket(buf,buf.length); socket.receive(packet); return parseResponse(buf,packet.getLength(),id); }catch(SocketTimeoutException e){ throw new IOException("timeout DNS",e); } finally{ socket.close(); } }
        /**
         * The header holds the id, flags 0x0100 requesting recursion, and one question. Labels are
         * length-prefixed, so a.bc becomes 1 a 2 b c 0, and empty labels or labels over 63 bytes
         * are rejected. Class 1 is Internet.
         */
        private byte[] buildQuery(String hostname,int type,int id)throws IOException{ ByteArrayOutputStream bos=new ByteArrayOutputStream(); DataOutputStream out=new DataOutputStream(bos); out.writeShort(id); out.writeShort(0x0100); out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeShort(0); for(String part:hostname.split("\\.")){ byte[]bytes=part.getBytes("UTF-8"); if(bytes.length==0||bytes.length>63) throw new IOException("hostname invalido"); out.writeByte(bytes.length); out.write(bytes); } out.writeByte(0); out.writeShort(type); out.writeShort(1); out.flush(); return bos.toByteArray(); }
        /**
         * After the header checks, questions are skipped as a name plus 4 bytes. Each answer,
         * authority and additional record is a name, then 10 bytes of type, class, TTL and length,
         * then the data. Only Internet A records of 4 bytes and AAAA records of 16 bytes are kept,
         * so the list may come back empty.
         */
        private List<InetAddress> parseResponse(byte[]buf,int len,int id)throws IOException{ if(len<12) throw new IOException("resposta DNS curta"); int got=u16(buf,0); if(got!=id) throw new IOException("id DNS diferente"); int flags=u16(buf,2); int rcode=flags&0x0f; if(rcode!=0) throw new IOException("DNS rcode "+rcode); int q=u16(buf,4),a=u16(buf,6),ns=u16(buf,8),ar=u16(buf,10); int pos=12; for(int i=0;i<q;i++){ pos=skipName(buf,len,pos)+4; if(pos>len) throw new IOException("pergunta DNS invalida"); } ArrayList<InetAddress>out=new ArrayList<>(); int records=a+ns+ar; for(int i=0;i<records;i++){ pos=skipName(buf,len,pos); if(pos+10>len) throw new IOException("registro DNS invalido"); int type=u16(buf,pos); int cls=u16(buf,pos+2); int rdLen=u16(buf,pos+8); pos+=10; if(pos+rdLen>len) throw new IOException("rdata DNS invalido"); if(cls==1&&type==1&&rdLen==4){ byte[]ip=new byte[4]; System.arraycopy(buf,pos,ip,0,4); out.add(InetAddress.getByAddress(ip)); } else if(cls==1&&type==28&&rdLen==16){ byte[]ip=new byte[16]; System.arraycopy(buf,pos,ip,0,16); out.add(InetAddress.getByAddress(ip)); } pos+=rdLen; } return out; }
        /**
         * A zero byte ends a name. A compression pointer, marked by the top two bits being set,
         * takes two bytes and ends the name without being followed. The guard stops after 128
         * labels.
         */
        private int skipName(byte[]buf,int len,int pos)throws IOException{ int guard=0; while(pos<len&&guard++<128){ int n=buf[pos]&0xff; if(n==0) return pos+1; if((n&0xc0)==0xc0){ if(pos+1>=len) throw new IOException("ponteiro DNS invalido"); return pos+2; } if((n&0xc0)!=0||n>63) throw new IOException("nome DNS invalido"); pos+=n+1; } throw new IOException("nome DNS excedeu limite"); }
        private int u16(byte[]b,int pos){ return ((b[pos]&0xff)<<8)|(b[pos+1]&0xff); }
    }

    /**
     * millis is 0 for a failed IP-host test, dnsApplicable is false only for IP hosts, and a null
     * host becomes "".
     */
    public static final class TestResult{ public final String mode; public final long millis; public final boolean dnsApplicable; public final String host; TestResult(String mode,long millis,boolean dnsApplicable,String host){ this.mode=mode; this.millis=millis; this.dnsApplicable=dnsApplicable; this.host=host==null?"":host; } }
}
