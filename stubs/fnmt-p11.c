/*
 * Stand-in for the FNMT PKCS#11 module (libpkcs11-fnmtdnie.so / FNMT_P11_x64.dll), which cannot be had here.
 * It loads SoftHSM2's module and hands every call on to it, changing only what the FNMT module does
 * differently and the programs rely on:
 *  - C_GetTokenInfo of an initialised token reports the manufacturer "FNMT-RCM";
 *  - object handles handed out lie in 0x200000-0x2000FF and are translated back where they come in;
 *  - a private key created through it is public to the session (listed before login), as the card's
 *    key directory is; its value stays sensitive.
 * SOFTHSM2_LIB may name SoftHSM's library; by default it is /usr/lib/softhsm/libsofthsm2.so.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define BASE 0x200000UL
#define MAX_HANDLES 256

static CK_FUNCTION_LIST_PTR real;
static CK_FUNCTION_LIST mine;
static CK_OBJECT_HANDLE handles[MAX_HANDLES];
static int used;

/* real handle -> handle handed out */
static CK_OBJECT_HANDLE out(CK_OBJECT_HANDLE h)
{
    for (int i = 0; i < used; i++)
        if (handles[i] == h)
            return BASE + i;
    if (used == MAX_HANDLES)
        return h;
    handles[used] = h;
    return BASE + used++;
}

/* handle handed out -> real handle */
static CK_OBJECT_HANDLE in(CK_OBJECT_HANDLE h)
{
    if (h >= BASE && h < BASE + (CK_ULONG) used)
        return handles[h - BASE];
    return h;
}

static CK_RV my_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
    CK_RV rv = real->C_GetTokenInfo(slot, info);
    if (rv == CKR_OK && (info->flags & CKF_TOKEN_INITIALIZED)) {
        memset(info->manufacturerID, ' ', sizeof(info->manufacturerID));
        memcpy(info->manufacturerID, "FNMT-RCM", 8);
    }
    return rv;
}

static CK_RV my_CreateObject(CK_SESSION_HANDLE s, CK_ATTRIBUTE_PTR tmpl, CK_ULONG n, CK_OBJECT_HANDLE_PTR obj)
{
    CK_BBOOL no = CK_FALSE;
    CK_ATTRIBUTE copy[n];
    int privateKey = 0;
    memcpy(copy, tmpl, n * sizeof(CK_ATTRIBUTE));
    for (CK_ULONG i = 0; i < n; i++)
        if (copy[i].type == CKA_CLASS && copy[i].ulValueLen == sizeof(CK_OBJECT_CLASS)
                && *(CK_OBJECT_CLASS *) copy[i].pValue == CKO_PRIVATE_KEY)
            privateKey = 1;
    for (CK_ULONG i = 0; privateKey && i < n; i++)
        if (copy[i].type == CKA_PRIVATE) {
            copy[i].pValue = &no;
            copy[i].ulValueLen = sizeof(no);
        }
    CK_RV rv = real->C_CreateObject(s, copy, n, obj);
    if (rv == CKR_OK)
        *obj = out(*obj);
    return rv;
}

static CK_RV my_FindObjects(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE_PTR objs, CK_ULONG max, CK_ULONG_PTR count)
{
    CK_RV rv = real->C_FindObjects(s, objs, max, count);
    for (CK_ULONG i = 0; rv == CKR_OK && i < *count; i++)
        objs[i] = out(objs[i]);
    return rv;
}

static CK_RV my_GetAttributeValue(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
    return real->C_GetAttributeValue(s, in(o), t, n);
}

static CK_RV my_SetAttributeValue(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
    return real->C_SetAttributeValue(s, in(o), t, n);
}

static CK_RV my_GetObjectSize(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o, CK_ULONG_PTR size)
{
    return real->C_GetObjectSize(s, in(o), size);
}

static CK_RV my_DestroyObject(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o)
{
    return real->C_DestroyObject(s, in(o));
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
    if (real == NULL) {
        const char *path = getenv("SOFTHSM2_LIB");
        void *lib = dlopen(path ? path : "/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW | RTLD_LOCAL);
        CK_C_GetFunctionList get = lib ? (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList") : NULL;
        if (get == NULL || get(&real) != CKR_OK)
            return CKR_GENERAL_ERROR;
        mine = *real;
        mine.C_GetTokenInfo = my_GetTokenInfo;
        mine.C_CreateObject = my_CreateObject;
        mine.C_FindObjects = my_FindObjects;
        mine.C_GetAttributeValue = my_GetAttributeValue;
        mine.C_SetAttributeValue = my_SetAttributeValue;
        mine.C_GetObjectSize = my_GetObjectSize;
        mine.C_DestroyObject = my_DestroyObject;
    }
    *list = &mine;
    return CKR_OK;
}
