/*
 * Draws an animated home-screen backdrop with OpenGL ES 2.0 and shows it through a water-ripple
 * distortion. The constructor builds the quad data and seeded particle and firefly layouts. initGl
 * compiles five shader programs, uploads those layouts to vertex buffers and creates the wordmark
 * and ripple-height textures; resize then creates an offscreen scene texture and framebuffer sized
 * to the view. Each drawFrame renders background, particles, fireflies and, when the wordmark
 * state is compact, the wordmark into that framebuffer, then advances a 64x128 integer height
 * field driven by rippleCount and the touch fields, and draws the scene to the screen through the
 * refraction shader. Any failure goes through reportError, after which frames are only a plain
 * clear.
 */
package app.home.magic;

import app.assets.ProvisioningMonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import app.dispatch.ActionRunnable;

import com.dalrarix.wishware.ui.HomeMagicSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * quadVertices holds six vertices of x, y, u, v that cover clip space as two triangles and are
 * read with a 16-byte stride. quadUvs repeats only the u, v pairs; the wordmark shader uses them
 * as unit coordinates inside its rectangle.
 */
public final class HomeMagicRenderer{public static final float[]quadVertices={-1f,-1f,0f,0f,1f,-1f,1f,0f,-1f,1f,0f,1f,-1f,1f,0f,1f,1f,-1f,1f,0f,1f,1f,1f,1f};public static final float[]quadUvs={0f,0f,1f,0f,0f,1f,0f,1f,1f,0f,1f,1f};
/**
 * wordmarkState starts with compact false, so the wordmark pass and the ready notification are
 * skipped until another value is stored. drawFrame reads originX, originY, radiusX and radiusY as
 * the left, top, right and bottom edges, in 0..1 view fractions with y running downward.
 */
public final Context appContext;public final ProvisioningMonitor host;public final float density;public volatile MagicBlob wordmarkState=new MagicBlob(0f,0f,0f,0f,false);
/**
 * The two height arrays are 64 columns by 128 rows, indexed row*64+column, and swap roles after
 * each wave step. heightBytes is the one-byte-per-cell staging copy uploaded as the height
 * texture. The shader handles and locations are filled by initGl.
 */
public volatile Typeface wordmarkTypeface;public volatile float touchX=.5f;public volatile float touchY=.5f;public final FloatBuffer quadBuffer;public final FloatBuffer quadUvBuffer;public final FloatBuffer particleBuffer;public final FloatBuffer fireflyBuffer;public int viewWidth,viewHeight,backgroundProgram,wordmarkProgram,particleProgram,fireflyProgram;public int particleOriginLoc,particleSizeLoc,particlePhaseLoc,particleWarmLoc,particleTimeLoc,particlePointScaleLoc;public int fireflyOriginLoc,fireflySizeLoc,fireflyPhaseLoc,fireflySpeedLoc,fireflyDriftLoc,fireflyTimeLoc,fireflyPointScaleLoc;public int backgroundPosLoc,backgroundUvLoc,backgroundTimeLoc,wordmarkUnitLoc,wordmarkRectLoc,wordmarkTextureLoc,wordmarkTimeLoc,refractionProgram,refractionPosLoc,refractionUvLoc,refractionTexLoc,refractionHeightLoc,refractionTexelLoc;public int particleVbo,fireflyVbo,wordmarkTexture,heightTexture,sceneFramebuffer,sceneTexture;public int[]heightCurrent=new int[64*128];public int[]heightNext=new int[64*128];public final ByteBuffer heightBytes=ByteBuffer.allocateDirect(64*128).order(ByteOrder.nativeOrder());
/**
 * A ripple is injected whenever rippleCount differs from appliedRippleCount, so several increments
 * between two frames give one ripple at the latest touch. lastStepMillis of zero means the wave
 * clock has not started yet.
 */
public long startMillis,lastStepMillis;public volatile int rippleCount;public int appliedRippleCount;public boolean renderFailed,errorReported,readyNotified;
/**
 * Unbinding GL_ARRAY_BUFFER makes the pointers read the client FloatBuffer. Buffer positions 0 and
 * 2 select the position and uv pair inside each 16-byte vertex. Callers disable both arrays after
 * drawing.
 */
public final void bindQuadAttribs(int positionLocation,int uvLocation){GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);((Buffer)quadBuffer).position(0);GLES20.glEnableVertexAttribArray(positionLocation);GLES20.glVertexAttribPointer(positionLocation,2,GLES20.GL_FLOAT,false,16,quadBuffer);((Buffer)quadBuffer).position(2);
// A compile failure deletes the shader, reports the info log and returns 0, which linkProgram
// checks for.
GLES20.glEnableVertexAttribArray(uvLocation);GLES20.glVertexAttribPointer(uvLocation,2,GLES20.GL_FLOAT,false,16,quadBuffer);}public final int compileShader(int type,String source,String label){int shader=GLES20.glCreateShader(type);GLES20.glShaderSource(shader,source);GLES20.glCompileShader(shader);int[]status=new int[1];GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,status,0);if(status[0]==0){String log=GLES20.glGetShaderInfoLog(shader);
// Every call marks rendering as failed and logs, but only the first posts the message to the UI.
GLES20.glDeleteShader(shader);reportError("Unable to compile "+label+" shader: "+log);return 0;}return shader;}public final void reportError(String message){renderFailed=true;Log.e("WishwareHomeMagic",message);if(!errorReported){errorReported=true;
// The message reaches the UI thread through the post queue of the view held in host.context.
ProvisioningMonitor monitor=host;((HomeMagicSurfaceView)monitor.context).post(new ActionRunnable(monitor,message,20));}}public final int linkProgram(String vertex,String fragment,String label){int vertexShader=compileShader(GLES20.GL_VERTEX_SHADER,vertex,label.concat(" vertex"));int fragmentShader=compileShader(GLES20.GL_FRAGMENT_SHADER,fragment,label.concat(" fragment"));
// If either stage failed, no program is created and 0 is returned; the failure was already
// reported by compileShader.
if(vertexShader==0||fragmentShader==0)return 0;int program=GLES20.glCreateProgram();GLES20.glAttachShader(program,vertexShader);GLES20.glAttachShader(program,fragmentShader);GLES20.glLinkProgram(program);int[]status=new int[1];
// Deleting attached shaders right after linking only flags them, so the program keeps working.
GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,status,0);GLES20.glDeleteShader(vertexShader);GLES20.glDeleteShader(fragmentShader);if(status[0]==0){String log=GLES20.glGetProgramInfoLog(program);
// Without a size or an offscreen target, the frame is a single clear to the same dark color the
// background shader starts from.
GLES20.glDeleteProgram(program);reportError("Unable to link "+label+" shader: "+log);return 0;}return program;}public final void drawFrame(boolean visible){if(renderFailed||viewWidth<=0||viewHeight<=0||sceneFramebuffer==0||sceneTexture==0){
// Time is seconds since initGl. For example, 12500 ms of uptime difference gives 12.5.
GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);GLES20.glClearColor(.047f,.063f,.082f,1f);GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);return;}long uptime=SystemClock.uptimeMillis();float time=(uptime-startMillis)/1000f;
// All scene layers go into the offscreen texture. Blending is off here so the opaque background
// overwrites the whole target.
GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,sceneFramebuffer);GLES20.glViewport(0,0,viewWidth,viewHeight);GLES20.glDisable(GLES20.GL_BLEND);
GLES20.glUseProgram(backgroundProgram);bindQuadAttribs(backgroundPosLoc,backgroundUvLoc);GLES20.glUniform1f(backgroundTimeLoc,time);GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,6);GLES20.glDisableVertexAttribArray(backgroundPosLoc);
// SRC_ALPHA, ONE is additive, so overlapping particles brighten instead of hiding each other.
GLES20.glDisableVertexAttribArray(backgroundUvLoc);GLES20.glEnable(GLES20.GL_BLEND);GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE);GLES20.glUseProgram(particleProgram);
// Each particle is five floats (20 bytes): origin x, y at offset 0, size at 8, phase at 12, warm
// flag at 16.
GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,particleVbo);int stride=20;GLES20.glEnableVertexAttribArray(particleOriginLoc);GLES20.glVertexAttribPointer(particleOriginLoc,2,GLES20.GL_FLOAT,false,stride,0);GLES20.glEnableVertexAttribArray(particleSizeLoc);
GLES20.glVertexAttribPointer(particleSizeLoc,1,GLES20.GL_FLOAT,false,stride,8);GLES20.glEnableVertexAttribArray(particlePhaseLoc);GLES20.glVertexAttribPointer(particlePhaseLoc,1,GLES20.GL_FLOAT,false,stride,12);
GLES20.glEnableVertexAttribArray(particleWarmLoc);GLES20.glVertexAttribPointer(particleWarmLoc,1,GLES20.GL_FLOAT,false,stride,16);GLES20.glUniform1f(particleTimeLoc,time);
// The draw count of 104 must match the number of particles written in the constructor.
GLES20.glUniform1f(particlePointScaleLoc,density);GLES20.glDrawArrays(GLES20.GL_POINTS,0,104);GLES20.glDisableVertexAttribArray(particleOriginLoc);
GLES20.glDisableVertexAttribArray(particleSizeLoc);GLES20.glDisableVertexAttribArray(particlePhaseLoc);GLES20.glDisableVertexAttribArray(particleWarmLoc);
GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);GLES20.glDisable(GLES20.GL_BLEND);GLES20.glEnable(GLES20.GL_BLEND);
// Each firefly is six floats (24 bytes): origin x, y, then size, phase, speed and drift at offsets
// 8, 12, 16 and 20.
GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE);GLES20.glUseProgram(fireflyProgram);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,fireflyVbo);stride=24;
GLES20.glEnableVertexAttribArray(fireflyOriginLoc);GLES20.glVertexAttribPointer(fireflyOriginLoc,2,GLES20.GL_FLOAT,false,stride,0);GLES20.glEnableVertexAttribArray(fireflySizeLoc);
GLES20.glVertexAttribPointer(fireflySizeLoc,1,GLES20.GL_FLOAT,false,stride,8);GLES20.glEnableVertexAttribArray(fireflyPhaseLoc);GLES20.glVertexAttribPointer(fireflyPhaseLoc,1,GLES20.GL_FLOAT,false,stride,12);
GLES20.glEnableVertexAttribArray(fireflySpeedLoc);GLES20.glVertexAttribPointer(fireflySpeedLoc,1,GLES20.GL_FLOAT,false,stride,16);GLES20.glEnableVertexAttribArray(fireflyDriftLoc);
GLES20.glVertexAttribPointer(fireflyDriftLoc,1,GLES20.GL_FLOAT,false,stride,20);GLES20.glUniform1f(fireflyTimeLoc,time);GLES20.glUniform1f(fireflyPointScaleLoc,density);
// 16 points, matching the constructor's firefly count.
GLES20.glDrawArrays(GLES20.GL_POINTS,0,16);GLES20.glDisableVertexAttribArray(fireflyOriginLoc);GLES20.glDisableVertexAttribArray(fireflySizeLoc);GLES20.glDisableVertexAttribArray(fireflyPhaseLoc);
GLES20.glDisableVertexAttribArray(fireflySpeedLoc);GLES20.glDisableVertexAttribArray(fireflyDriftLoc);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);GLES20.glDisable(GLES20.GL_BLEND);
// The wordmark uses ordinary alpha blending, and its alpha is the bitmap's alpha mask.
MagicBlob wordmark=wordmarkState;if(wordmark.compact){GLES20.glEnable(GLES20.GL_BLEND);GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
GLES20.glUseProgram(wordmarkProgram);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);((Buffer)quadUvBuffer).position(0);GLES20.glEnableVertexAttribArray(wordmarkUnitLoc);
GLES20.glVertexAttribPointer(wordmarkUnitLoc,2,GLES20.GL_FLOAT,false,8,quadUvBuffer);GLES20.glUniform4f(wordmarkRectLoc,wordmark.originX,wordmark.originY,wordmark.radiusX,wordmark.radiusY);
GLES20.glUniform1f(wordmarkTimeLoc,time);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,wordmarkTexture);GLES20.glUniform1i(wordmarkTextureLoc,0);
// The scene is complete; everything after this draws to the default framebuffer.
GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,6);GLES20.glDisableVertexAttribArray(wordmarkUnitLoc);GLES20.glDisable(GLES20.GL_BLEND);}GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
// Touch coordinates are clamped to 0..1 before they are mapped to cells.
GLES20.glViewport(0,0,viewWidth,viewHeight);if(visible){int currentRippleCount=rippleCount;if(currentRippleCount!=appliedRippleCount){float x=touchX;float y=touchY;
// Centers fall in columns 2..61 and rows 2..125. For example, touchX 0.5 gives 2+round(29.5)=32.
int centerX=2+Math.round(Math.max(0f,Math.min(1f,x))*59f);int centerY=2+Math.round(Math.max(0f,Math.min(1f,y))*123f);for(int row=-3;row<=3;row++)for(int column=-3;column<=3;column++){
// The 7x7 loop keeps the 21 offsets whose distance is at most 2.8. Clamping to the interior means
// cells near an edge can receive several amplitudes summed.
float distance=(float)Math.sqrt(row*row+column*column);if(distance>2.8f)continue;int cellX=Math.max(1,Math.min(62,centerX+column));int cellY=Math.max(1,Math.min(126,centerY+row));
// Amplitude falls from -1250 at the center to -826 at distance 1 and to -64 at distance 2.8.
int index=cellY*64+cellX;int amplitude=Math.round((1f-distance/2.95f)*-1250);
// The first visible frame starts the clock one step back, so exactly one step runs.
heightCurrent[index]+=amplitude;}appliedRippleCount=currentRippleCount;}int iterations;if(lastStepMillis==0L)lastStepMillis=uptime-33L;
// Damped wave step on the 64x128 ripple height field, at most two 33ms steps per frame.
iterations=(int)Math.min(2L,Math.max(0L,uptime-lastStepMillis)/33L);for(int iter=0;iter<iterations;iter++){
// Row 0, row 127, column 0 and column 63 are never written, so they stay zero as a fixed edge.
for(int y=1;y<127;y++){int row=y*64;for(int x=1;x<63;x++){int index=row+x;
// Half the four-neighbour sum minus the cell's value from two steps ago is the integer wave
// recurrence. heightNext still holds that older state, and it is overwritten in place.
int average=(heightCurrent[index-1]+heightCurrent[index+1]+heightCurrent[index-64]+heightCurrent[index+64])>>1;int next=average-heightNext[index];
// The arithmetic shift removes about 1/32 each step. For example, next -625 gives -625-(-20)=-605.
heightNext[index]=next-(next>>5);}}int[]temp=heightCurrent;heightCurrent=heightNext;heightNext=temp;
// If the backlog is still above 99 ms after stepping, it is dropped instead of being caught up
// over later frames.
lastStepMillis+=33L;}if(uptime-lastStepMillis>33L*3L)lastStepMillis=uptime;((Buffer)heightBytes).position(0);for(int height:heightCurrent){
// Heights are divided by 10 (truncating) and offset so rest is 128. For example, -1250 maps to 3
// and -605 to 68, and the result is clamped to a byte.
int signed=(height/10)+128;heightBytes.put((byte)Math.max(0,Math.min(255,signed)));}((Buffer)heightBytes).position(0);
// Unit 1 holds the height texture. An unpack alignment of 1 keeps the one-byte rows tightly
// packed.
GLES20.glActiveTexture(GLES20.GL_TEXTURE1);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,heightTexture);GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,64,128,GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE,heightBytes);
}GLES20.glDisable(GLES20.GL_BLEND);
// The refraction pass samples the scene texture on unit 0. While the view is not visible, it uses
// the last uploaded heights.
GLES20.glUseProgram(refractionProgram);bindQuadAttribs(refractionPosLoc,refractionUvLoc);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,sceneTexture);
// uTexel is one height cell in texture coordinates, used for the neighbour samples that form the
// slope.
GLES20.glUniform1i(refractionTexLoc,0);GLES20.glActiveTexture(GLES20.GL_TEXTURE1);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,heightTexture);GLES20.glUniform1i(refractionHeightLoc,1);GLES20.glUniform2f(refractionTexelLoc,1f/64f,1f/128f);
GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,6);GLES20.glDisableVertexAttribArray(refractionPosLoc);GLES20.glDisableVertexAttribArray(refractionUvLoc);
// The ready callback is posted once per initGl, on the first frame that has drawn the wordmark,
// whether or not the view is visible.
GLES20.glActiveTexture(GLES20.GL_TEXTURE0);if(!readyNotified&&wordmark.compact){readyNotified=true;
HomeMagicSurfaceView view=(HomeMagicSurfaceView)host.context;view.post(new HomeMagicRunnable(view,1));}}
/**
 * Only the application context is kept. The typeface is loaded here, and initGl uses it later to
 * draw the wordmark bitmap.
 */
public HomeMagicRenderer(Context context,ProvisioningMonitor host){appContext=context.getApplicationContext();this.host=host;density=context.getResources().getDisplayMetrics().density;
wordmarkTypeface=context.getResources().getFont(com.dalrarix.wishware.R.font.wishware_display);
quadBuffer=ByteBuffer.allocateDirect(quadVertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();quadBuffer.put(quadVertices);((Buffer)quadBuffer).position(0);
quadUvBuffer=ByteBuffer.allocateDirect(quadUvs.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();quadUvBuffer.put(quadUvs);((Buffer)quadUvBuffer).position(0);
// The fixed seed gives the same particle layout on every run.
FloatBuffer particleBuffer=ByteBuffer.allocateDirect(104*5*4).order(ByteOrder.nativeOrder()).asFloatBuffer();Random random=new Random(6289649924766257733L);
// Each particle has x in [0.03,0.97), y in [0.02,0.98), a base size of 3.6..11 pixels before
// density, a phase of 0..12, and a warm flag that is 1 for roughly 18% of particles.
for(int i=0;i<104;i++){particleBuffer.put(.03f+random.nextFloat()*.94f);particleBuffer.put(.02f+random.nextFloat()*.96f);particleBuffer.put(3.6f+random.nextFloat()*7.4f);particleBuffer.put(random.nextFloat()*12f);particleBuffer.put(random.nextFloat()>.82f?1f:0f);}
((Buffer)particleBuffer).position(0);this.particleBuffer=particleBuffer;
// The firefly layout also uses its own fixed seed, so it is reproducible.
FloatBuffer fireflyBuffer=ByteBuffer.allocateDirect(16*6*4).order(ByteOrder.nativeOrder()).asFloatBuffer();Random fireflyRandom=new Random(5064669713440463180L);
// The floats per firefly are x in [0.05,0.95), y in [0.04,0.96), size 24..52, phase and speed in
// [0,1), and a drift multiplier in [0.65,1.40). In the shader, speed sets the fade cycle, which
// runs from about 22.2 s at speed 0 to 15.4 s at speed 1. The drift multiplier scales how far each
// firefly wanders, up to about 0.081 of the width.
for(int i=0;i<16;i++){fireflyBuffer.put(.05f+fireflyRandom.nextFloat()*.90f);fireflyBuffer.put(.04f+fireflyRandom.nextFloat()*.92f);fireflyBuffer.put(24f+fireflyRandom.nextFloat()*28f);fireflyBuffer.put(fireflyRandom.nextFloat());fireflyBuffer.put(fireflyRandom.nextFloat());
fireflyBuffer.put(.65f+fireflyRandom.nextFloat()*.75f);}((Buffer)fireflyBuffer).position(0);this.fireflyBuffer=fireflyBuffer;}
/**
 * Handles are cleared to 0 without glDelete calls, and the failure and ready flags are reset, so a
 * new context can report and notify again.
 */
public final void initGl(){backgroundProgram=particleProgram=fireflyProgram=wordmarkProgram=refractionProgram=0;particleVbo=fireflyVbo=wordmarkTexture=heightTexture=sceneFramebuffer=sceneTexture=0;
startMillis=SystemClock.uptimeMillis();renderFailed=errorReported=readyNotified=false;
// Only 2D layers are drawn, so depth testing and culling stay off.
GLES20.glDisable(GLES20.GL_DEPTH_TEST);GLES20.glDisable(GLES20.GL_CULL_FACE);
backgroundProgram=linkProgram("""
attribute vec2 aPos;
attribute vec2 aUv;
varying vec2 vUv;
void main(){
  vUv=aUv;
  gl_Position=vec4(aPos,0.0,1.0);
}
""","""
precision mediump float;
varying vec2 vUv;
uniform float uTime;
void main(){
  vec3 deep=vec3(0.047,0.063,0.082);
  vec3 lift=vec3(0.090,0.114,0.141);
  vec3 teal=vec3(0.157,0.702,0.604);
  vec3 blue=vec3(0.447,0.655,1.0);
  vec3 warm=vec3(0.941,0.541,0.294);
  float vertical=smoothstep(0.0,1.0,vUv.y);
  vec3 color=mix(deep,lift,vertical);
  float breathe=0.5+0.5*sin(uTime*0.42);
  float tealHalo=1.0-smoothstep(0.0,0.78,distance(vUv,vec2(0.12,0.90)));
  float blueHalo=1.0-smoothstep(0.0,0.62,distance(vUv,vec2(0.86,0.72)));
  float warmHalo=1.0-smoothstep(0.0,0.55,distance(vUv,vec2(0.76,0.05)));
  color+=teal*tealHalo*(0.030+0.012*breathe);
  color+=blue*blueHalo*0.012;
  color+=warm*warmHalo*0.010;
  float wave=0.5+0.5*sin((vUv.x*1.7+vUv.y*0.8)*6.283+uTime*0.18);
  color+=teal*wave*tealHalo*0.008;
  float vignette=1.0-smoothstep(0.25,0.82,distance(vUv,vec2(0.5)));
  color*=0.90+0.10*vignette;
  gl_FragColor=vec4(color,1.0);
}
""","background");particleProgram=linkProgram("""
attribute vec2 aOrigin;
attribute float aSize;
attribute float aPhase;
attribute float aWarm;
uniform float uTime;
uniform float uPointScale;
varying float vWarm;
varying float vStrength;
void main(){
  float slow=uTime*0.34+aPhase;
  vec2 drift=vec2(sin(slow*0.83),cos(slow*0.61));
  vec2 point=aOrigin+drift*vec2(0.008,0.006);
  gl_Position=vec4(point*2.0-1.0,0.0,1.0);
  float pulse=0.78+0.22*sin(slow*1.7);
  gl_PointSize=aSize*uPointScale*pulse;
  vWarm=aWarm;
  vStrength=0.68+0.32*sin(slow*1.23);
}
""","""
precision mediump float;
varying float vWarm;
varying float vStrength;
void main(){
  vec2 point=gl_PointCoord*2.0-1.0;
  float distanceFromCenter=length(point);
  float core=1.0-smoothstep(0.02,0.92,distanceFromCenter);
  float halo=1.0-smoothstep(0.10,1.0,distanceFromCenter);
  vec3 cool=mix(vec3(0.157,0.702,0.604),vec3(0.447,0.655,1.0),0.42);
  vec3 warm=vec3(0.961,0.690,0.420);
  vec3 color=mix(cool,warm,vWarm);
  float alpha=(core*0.32+halo*0.14)*vStrength;
  gl_FragColor=vec4(color,alpha);
}
""","particles");
// Fireflies: independent lazy drifters that fade in and out across the field.
fireflyProgram=linkProgram("""
attribute vec2 aOrigin;
attribute float aSize;
attribute float aPhase;
attribute float aSpeed;
attribute float aDrift;
uniform float uTime;
uniform float uPointScale;
varying float vLife;
varying float vGlow;
void main(){
  float seed=aPhase*6.283;
  float travel=uTime*(0.40+0.28*aSpeed);
  vec2 wander=vec2(sin(travel*0.83+seed*2.1),cos(travel*0.67-seed*1.7));
  vec2 curl=vec2(sin(travel*2.17-seed*0.9),cos(travel*1.91+seed*1.3));
  vec2 squiggle=vec2(cos(travel*3.73+seed*0.4),sin(travel*3.11-seed*2.6));
  vec2 drift=wander*0.48+curl*0.34+squiggle*0.18;
  vec2 point=aOrigin+drift*vec2(0.058,0.043)*aDrift;
  gl_Position=vec4(point*2.0-1.0,0.0,1.0);
  float life=fract(uTime*(0.045+0.020*aSpeed)+aPhase);
  float enter=smoothstep(0.0,0.18,life);
  float leave=1.0-smoothstep(0.68,1.0,life);
  vLife=life;
  vGlow=enter*leave;
  gl_PointSize=aSize*uPointScale*(0.78+0.22*vGlow);
}
""","""
precision mediump float;
varying float vLife;
varying float vGlow;
void main(){
  vec2 point=gl_PointCoord*2.0-1.0;
  float radius=length(point);
  float halo=1.0-smoothstep(0.04,1.0,radius);
  halo*=halo;
  float core=1.0-smoothstep(0.0,0.22,radius);
  float green=smoothstep(0.20,0.62,vLife);
  vec3 blue=vec3(0.16,0.42,1.0);
  vec3 vivid=vec3(0.16,1.0,0.55);
  vec3 color=mix(blue,vivid,green);
  float alpha=(halo*0.16+core*0.38)*vGlow;
  gl_FragColor=vec4(color,alpha);
}
""","fireflies");
// The glint position runs from -0.2 to 1.2 across the text every 5 seconds. Texture v is flipped
// because the bitmap rows run top down.
wordmarkProgram=linkProgram("""
attribute vec2 aUnit;
uniform vec4 uRect;
varying vec2 vUv;
void main(){
  float screenX=mix(uRect.x,uRect.z,aUnit.x);
  float screenY=mix(uRect.w,uRect.y,aUnit.y);
  gl_Position=vec4(screenX*2.0-1.0,1.0-screenY*2.0,0.0,1.0);
  vUv=vec2(aUnit.x,1.0-aUnit.y);
}
""","""
precision mediump float;
varying vec2 vUv;
uniform sampler2D uWordmark;
uniform float uTime;
void main(){
  float mask=texture2D(uWordmark,vUv).a;
  float travel=fract(uTime/5.0)*1.40-0.20;
  float glint=1.0-smoothstep(0.0,0.105,abs(vUv.x-travel));
  vec3 text=vec3(0.929,0.953,0.973);
  vec3 edge=vec3(0.157,0.702,0.604);
  vec3 light=vec3(0.961,0.690,0.420);
  vec3 color=mix(text,edge,glint*0.30);
  color=mix(color,light,glint*0.72);
  color+=vec3(0.12,0.32,0.42)*mask*glint;
  gl_FragColor=vec4(color,mask);
}
""","wordmark");
// The slope is computed from the left, right, down and up height samples and displaces the scene
// lookup. For example, a 20-level byte difference moves it by about 0.004 of the view. Clamping to
// 0.001..0.999 keeps samples off the texture edge, and negative heights (the touched troughs) are
// darkened slightly.
refractionProgram=linkProgram("""
attribute vec2 aPos;
attribute vec2 aUv;
varying vec2 vUv;
void main(){
  vUv=aUv;
  gl_Position=vec4(aPos,0.0,1.0);
}
""","""
precision mediump float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform sampler2D uHeight;
uniform vec2 uTexel;
void main(){
  float hL=texture2D(uHeight,vUv-vec2(uTexel.x,0.0)).r;
  float hR=texture2D(uHeight,vUv+vec2(uTexel.x,0.0)).r;
  float hD=texture2D(uHeight,vUv-vec2(0.0,uTexel.y)).r;
  float hU=texture2D(uHeight,vUv+vec2(0.0,uTexel.y)).r;
  float height=texture2D(uHeight,vUv).r-0.502;
  vec2 slope=vec2(hL-hR,hD-hU);
  vec2 refractUv=clamp(vUv+slope*0.052,0.001,0.999);
  vec2 chroma=slope*0.010;
  vec3 base=texture2D(uTex,refractUv).rgb;
  base.r=texture2D(uTex,refractUv+chroma).r;
  base.b=texture2D(uTex,refractUv-chroma).b;
  vec3 normal=normalize(vec3(slope*9.0,1.0));
  vec3 light=normalize(vec3(-0.30,0.48,0.82));
  float spec=pow(max(dot(normal,light),0.0),24.0);
  float energy=clamp(length(slope)*6.0+abs(height)*1.7,0.0,1.0);
  float crest=smoothstep(0.06,0.48,energy);
  vec3 color=base;
  color+=vec3(0.10,0.44,0.40)*crest*0.20;
  color+=vec3(0.42,0.82,0.98)*spec*energy*0.38;
  color-=vec3(0.018,0.055,0.050)*smoothstep(0.03,0.28,-height);
  gl_FragColor=vec4(color,1.0);
}
""","water refraction");
// After any compile or link failure, setup stops here. resize and drawFrame then see renderFailed
// and only clear.
if(renderFailed)return;backgroundPosLoc=GLES20.glGetAttribLocation(backgroundProgram,"aPos");backgroundUvLoc=GLES20.glGetAttribLocation(backgroundProgram,"aUv");
backgroundTimeLoc=GLES20.glGetUniformLocation(backgroundProgram,"uTime");particleOriginLoc=GLES20.glGetAttribLocation(particleProgram,"aOrigin");particleSizeLoc=GLES20.glGetAttribLocation(particleProgram,"aSize");
particlePhaseLoc=GLES20.glGetAttribLocation(particleProgram,"aPhase");particleWarmLoc=GLES20.glGetAttribLocation(particleProgram,"aWarm");particleTimeLoc=GLES20.glGetUniformLocation(particleProgram,"uTime");
particlePointScaleLoc=GLES20.glGetUniformLocation(particleProgram,"uPointScale");fireflyOriginLoc=GLES20.glGetAttribLocation(fireflyProgram,"aOrigin");
fireflySizeLoc=GLES20.glGetAttribLocation(fireflyProgram,"aSize");fireflyPhaseLoc=GLES20.glGetAttribLocation(fireflyProgram,"aPhase");fireflySpeedLoc=GLES20.glGetAttribLocation(fireflyProgram,"aSpeed");
fireflyDriftLoc=GLES20.glGetAttribLocation(fireflyProgram,"aDrift");fireflyTimeLoc=GLES20.glGetUniformLocation(fireflyProgram,"uTime");fireflyPointScaleLoc=GLES20.glGetUniformLocation(fireflyProgram,"uPointScale");
wordmarkUnitLoc=GLES20.glGetAttribLocation(wordmarkProgram,"aUnit");wordmarkRectLoc=GLES20.glGetUniformLocation(wordmarkProgram,"uRect");
wordmarkTextureLoc=GLES20.glGetUniformLocation(wordmarkProgram,"uWordmark");wordmarkTimeLoc=GLES20.glGetUniformLocation(wordmarkProgram,"uTime");
refractionPosLoc=GLES20.glGetAttribLocation(refractionProgram,"aPos");refractionUvLoc=GLES20.glGetAttribLocation(refractionProgram,"aUv");
refractionTexLoc=GLES20.glGetUniformLocation(refractionProgram,"uTex");refractionHeightLoc=GLES20.glGetUniformLocation(refractionProgram,"uHeight");
refractionTexelLoc=GLES20.glGetUniformLocation(refractionProgram,"uTexel");int[]buffers=new int[1];
// The buffer size is capacity in floats times 4 bytes: 104*5*4=2080 bytes for the particles.
GLES20.glGenBuffers(1,buffers,0);particleVbo=buffers[0];GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,particleVbo);((Buffer)particleBuffer).position(0);
GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,particleBuffer.capacity()*4,particleBuffer,GLES20.GL_STATIC_DRAW);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
buffers=new int[1];GLES20.glGenBuffers(1,buffers,0);fireflyVbo=buffers[0];GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,fireflyVbo);
((Buffer)fireflyBuffer).position(0);GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,fireflyBuffer.capacity()*4,fireflyBuffer,GLES20.GL_STATIC_DRAW);
GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
// Render the app name into a padded bitmap, with a soft teal glow under the plain text.
float scaledDensity=appContext.getResources().getDisplayMetrics().scaledDensity;int padding=Math.max(12,Math.round(density*10f));
Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.SUBPIXEL_TEXT_FLAG);paint.setTypeface(wordmarkTypeface);paint.setTextSize(scaledDensity*38f);
String label=appContext.getString(com.dalrarix.wishware.R.string.app_name);Paint.FontMetrics metrics=paint.getFontMetrics();
int textWidth=(int)Math.ceil(paint.measureText(label));int doublePadding=padding*2;int bitmapWidth=Math.max(1,textWidth+doublePadding);
// The ascent is negative, so descent minus ascent is the full line height.
int bitmapHeight=Math.max(1,(int)Math.ceil(metrics.descent-metrics.ascent)+doublePadding);
Bitmap bitmap;try{bitmap=Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);canvas.drawColor(Color.TRANSPARENT);
// The baseline at padding minus ascent puts the top of the ascent exactly at the top padding. The
// shadowed pass draws the glow first, and the second, plain pass sharpens the glyphs over it.
float textX=padding;float baseline=textX-metrics.ascent;paint.setColor(Color.WHITE);paint.setShadowLayer(Math.max(4f,density*5f),0f,0f,Color.argb(145,40,179,154));
canvas.drawText(label,textX,baseline,paint);paint.clearShadowLayer();canvas.drawText(label,textX,baseline,paint);}
catch(RuntimeException ex){Log.w("WishwareHomeMagic","Unable to allocate wordmark bitmap",ex);bitmap=null;}
// The wordmark texture stays 0 on failure. reportError sets renderFailed, but the height texture
// below is still created.
if(bitmap==null){reportError("Wishware wordmark texture allocation failed");}else{buffers=new int[1];GLES20.glGenTextures(1,buffers,0);wordmarkTexture=buffers[0];
GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,wordmarkTexture);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
// The pixels are copied into the texture, so the bitmap is no longer needed and is recycled.
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);bitmap.recycle();}
// The field is reset to rest. Syncing appliedRippleCount means touches counted before this point
// are not replayed.
heightCurrent=new int[64*128];heightNext=new int[64*128];lastStepMillis=0;appliedRippleCount=rippleCount;
((Buffer)heightBytes).position(0);while(heightBytes.hasRemaining())heightBytes.put((byte)128);((Buffer)heightBytes).position(0);
buffers=new int[1];GLES20.glGenTextures(1,buffers,0);heightTexture=buffers[0];
GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,heightTexture);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT,1);
// The texture is 64 wide and 128 tall, matching the row*64+column indexing. Each byte starts at
// 128, the level the refraction shader treats as flat.
GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_LUMINANCE,64,128,0,GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE,heightBytes);
// Any GL error left pending by setup marks rendering as failed.
GLES20.glActiveTexture(GLES20.GL_TEXTURE0);if(GLES20.glGetError()!=GLES20.GL_NO_ERROR)reportError("OpenGL resource setup failed");}
/**
 * Negative sizes become 0. A zero size or an earlier failure keeps the old target and leaves
 * drawFrame on its clear path.
 */
public final void resize(int width,int height){viewWidth=Math.max(0,width);viewHeight=Math.max(0,height);if(renderFailed||viewWidth<=0||viewHeight<=0)return;
if(sceneFramebuffer!=0){GLES20.glDeleteFramebuffers(1,new int[]{sceneFramebuffer},0);sceneFramebuffer=0;}
if(sceneTexture!=0){GLES20.glDeleteTextures(1,new int[]{sceneTexture},0);sceneTexture=0;}
int[]handles=new int[1];GLES20.glGenTextures(1,handles,0);sceneTexture=handles[0];GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,sceneTexture);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
// The scene texture matches the view size exactly, so both passes use the same viewport. A null
// data pointer allocates it without initial contents.
GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,viewWidth,viewHeight,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
GLES20.glGenFramebuffers(1,handles,0);sceneFramebuffer=handles[0];GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,sceneFramebuffer);
GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,sceneTexture,0);
int status=GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
// An incomplete framebuffer sets renderFailed, and drawFrame falls back to clearing.
if(status!=GLES20.GL_FRAMEBUFFER_COMPLETE)reportError("Home scene framebuffer is incomplete: "+status);}
}
