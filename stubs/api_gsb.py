#!/usr/bin/env python3
"""Stand-in de l'API JSON GSB (Gsb_Appli_Web/api/, en PHP), qui ne fait pas partie de ce projet.

Lancement : python3 stubs/api_gsb.py PORT   (écoute sur 127.0.0.1 ; PORT 0 prend un port libre,
la première ligne écrite donne le port choisi).
L'application parle HTTPS ; elle l'atteint sans changer son code par le proxy HTTPS de la JVM
(https.proxyHost=127.0.0.1, https.proxyPort=PORT) : le stand-in termine lui-même le tunnel (CONNECT) avec
son certificat auto-signé de gsb-api.example (stubs/gsb-api.pem), auquel seuls les tests font confiance.
La route est le nom de fichier du chemin (…/api/login.php).
Les données vivent en mémoire et sont semées au démarrage (voir le README pour les comptes).
"""
import datetime
import json
import os
import secrets
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Refus(Exception):
    """Appel refusé : statut HTTP et message en français."""

    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def semer():
    """Données de départ ; les dates des visites suivent le jour courant."""
    aujourdhui = datetime.date.today()

    def jour(decalage):
        return (aujourdhui + datetime.timedelta(days=decalage)).isoformat()

    regions = {1: "Hauts-de-France", 2: "Occitanie", 3: "Bretagne"}
    utilisateurs = {}
    for uid, prenom, nom, email, mdp, role, region, objectif in [
        (1, "Alice", "Admin", "admin@gsb.fr", "admin2024", "Admin", None, 0),
        (2, "Romain", "Durand", "responsable@gsb.fr", "resp2024", "Responsable", None, 0),
        (3, "Nadia", "Lefebvre", "delegue@gsb.fr", "deleg2024", "Delegue", 1, 12),
        (4, "Jean", "Martin", "visiteur@gsb.fr", "visit2024", "Visiteur", 1, 8),
        (5, "Claire", "Petit", "claire@gsb.fr", "claire2024", "Visiteur", 1, 8),
        (6, "Luc", "Moreau", "luc@gsb.fr", "luc2024", "Visiteur", 2, 6),
    ]:
        utilisateurs[uid] = {"id": uid, "prenom": prenom, "nom": nom, "email": email, "mdp": mdp,
                             "role": role, "id_region": region, "objectif": objectif}
    praticiens = {1: ("Marie", "Dupont"), 2: ("Paul", "Bernard"), 3: ("Sophie", "Leroy")}
    produits = {1: "Amoxicilline 500 mg", 2: "Paracétamol 1 g", 3: "Ibuprofène 400 mg"}
    visites = {}
    # Jean : une passée d'un autre mois, une passée ce mois-ci (ce matin à minuit), une à venir d'un autre mois
    for vid, visiteur, praticien, date, heure, lieu in [
        (1, 4, 1, jour(-60), "10:00", "Cabinet Dupont, Lille"),
        (2, 4, 2, jour(0), "00:00", "Clinique du Parc, Lille"),
        (3, 4, 3, jour(60), "14:30", "Cabinet Leroy, Arras"),
        (4, 5, 1, jour(-45), "09:00", "Cabinet Dupont, Lille"),
        (5, 5, 2, jour(10), "11:00", "Clinique du Parc, Lille"),
        (6, 6, 3, jour(20), "16:00", "Cabinet Leroy, Toulouse"),
    ]:
        visites[vid] = {"id": vid, "id_visiteur": visiteur, "id_praticien": praticien, "date": date,
                        "heure": heure, "lieu": lieu, "motif": "Présentation des produits"}
    rapports = {}
    for rid, visiteur, praticien, date, bilan, statut, prods in [
        (1, 4, 1, jour(-60), "Bon accueil, intérêt pour l'antibiotique.", "Validé", [1]),
        (2, 4, 2, jour(0), "Échantillons laissés, à relancer.", "Soumis", [2]),
        (3, 5, 1, jour(-45), "Praticien absent, revu son associé.", "Soumis", []),
        (4, 6, 3, jour(-10), "Demande de documentation.", "Soumis", [3]),
    ]:
        rapports[rid] = {"id": rid, "id_visiteur": visiteur, "id_praticien": praticien, "date_visite": date,
                         "lieu_visite": "Cabinet", "bilan": bilan, "statut": statut, "produits": prods}
    return {"regions": regions, "utilisateurs": utilisateurs, "praticiens": praticiens, "produits": produits,
            "visites": visites, "rapports": rapports, "jetons": {}}


DONNEES = semer()
VERROU = threading.Lock()  # le serveur répond en parallèle ; les données se lisent et changent une requête à la fois


def effectuee(visite):
    """Une visite dont le moment est passé est effectuée."""
    moment = datetime.datetime.fromisoformat(visite["date"] + " " + visite["heure"])
    return moment <= datetime.datetime.now()


def equipe(delegue):
    """Les Visiteurs de la région du délégué."""
    return {u["id"] for u in DONNEES["utilisateurs"].values()
            if u["role"] == "Visiteur" and u["id_region"] == delegue["id_region"]}


def visiteurs_vus(user):
    """Ids des visiteurs dont l'utilisateur voit les visites."""
    if user["role"] == "Delegue":
        return equipe(user)
    if user["role"] in ("Responsable", "Admin"):
        return set(DONNEES["utilisateurs"])
    return {user["id"]}


def login(user, p):
    email, mdp = p.get("email", "").strip(), p.get("password", "")
    if not email or not mdp:
        return {"status": 400, "message": "Email et mot de passe requis."}
    for u in DONNEES["utilisateurs"].values():
        if u["email"].lower() == email.lower() and u["mdp"] == mdp:
            jeton = secrets.token_hex(16)
            DONNEES["jetons"][jeton] = u["id"]
            return {"status": 200, "token": jeton, "id": u["id"], "firstName": u["prenom"],
                    "lastName": u["nom"], "email": u["email"], "role": u["role"]}
    return {"status": 401, "message": "Email ou mot de passe incorrect."}


def dashboard(user, p):
    ids = visiteurs_vus(user)
    visites = [v for v in DONNEES["visites"].values() if v["id_visiteur"] in ids]
    mois = datetime.date.today().isoformat()[:7]
    reponse = {"status": 200,
               "visites_effectuees": sum(1 for v in visites if effectuee(v)),
               "visites_a_venir": sum(1 for v in visites if not effectuee(v)),
               "visites_du_mois": sum(1 for v in visites if v["date"][:7] == mois),
               "objectif": user["objectif"]}
    if user["role"] in ("Responsable", "Admin"):
        reponse["nb_praticiens"] = len(DONNEES["praticiens"])
        reponse["nb_produits"] = len(DONNEES["produits"])
    if user["role"] == "Delegue":
        reponse["rapports_a_valider"] = sum(1 for r in DONNEES["rapports"].values()
                                            if r["id_visiteur"] in ids and r["statut"] == "Soumis")
    return reponse


def requis(p, *champs):
    """Valeurs des champs demandés, sans blancs autour ; 400 si l'un manque."""
    valeurs = [p.get(c, "").strip() for c in champs]
    manquants = [c for c, v in zip(champs, valeurs) if not v]
    if manquants:
        raise Refus(400, "Champs requis : " + ", ".join(manquants) + ".")
    return valeurs


def trouver(p, champ, table, inconnu):
    """Clé entière de table nommée par le champ ; 400 si illisible, 404 (message inconnu) si absente."""
    try:
        cle = int(p.get(champ, ""))
    except ValueError:
        raise Refus(400, f"Champ {champ} manquant ou invalide.")
    if cle not in table:
        raise Refus(404, inconnu)
    return cle


def equipe_du_delegue(user):
    if user["role"] != "Delegue":
        raise Refus(403, "Réservé au délégué.")
    return equipe(user)


def visite_json(v):
    visiteur = DONNEES["utilisateurs"][v["id_visiteur"]]
    prenom, nom = DONNEES["praticiens"][v["id_praticien"]]
    return {"id": v["id"], "praticien_prenom": prenom, "praticien_nom": nom, "date_visite": v["date"],
            "heure_visite": v["heure"], "lieu": v["lieu"], "statut": "Effectuée" if effectuee(v) else "Planifiée",
            "visiteur_prenom": visiteur["prenom"], "visiteur_nom": visiteur["nom"]}


def visites_lister(user, p):
    ids = visiteurs_vus(user)
    visites = sorted((v for v in DONNEES["visites"].values() if v["id_visiteur"] in ids),
                     key=lambda v: (v["date"], v["heure"]))
    return {"status": 200, "visites": [visite_json(v) for v in visites]}


def visites_planifier(user, p):
    ids = equipe_du_delegue(user)
    visiteur = trouver(p, "id_visiteur", DONNEES["utilisateurs"], "Visiteur inconnu.")
    if visiteur not in ids:
        raise Refus(403, "Ce visiteur n'est pas de votre équipe.")
    praticien = trouver(p, "id_praticien", DONNEES["praticiens"], "Praticien inconnu.")
    date, heure, lieu, motif = requis(p, "date", "heure", "lieu", "motif")
    try:
        datetime.datetime.fromisoformat(date + " " + heure)
    except ValueError:
        raise Refus(400, "Date (AAAA-MM-JJ) ou heure (HH:MM) invalide.")
    vid = max(DONNEES["visites"], default=0) + 1
    DONNEES["visites"][vid] = {"id": vid, "id_visiteur": visiteur, "id_praticien": praticien, "date": date,
                               "heure": heure, "lieu": lieu, "motif": motif}
    return {"status": 201, "message": "Visite planifiée.", "id": vid}


def visites_supprimer(user, p):
    ids = equipe_du_delegue(user)
    vid = trouver(p, "id_visite", DONNEES["visites"], "Visite inconnue.")
    if DONNEES["visites"][vid]["id_visiteur"] not in ids:
        raise Refus(403, "Cette visite n'est pas de votre équipe.")
    del DONNEES["visites"][vid]
    return {"status": 200, "message": "Visite supprimée."}


def visiteurs_equipe(user, p):
    ids = equipe_du_delegue(user)
    return {"status": 200, "visiteurs": [{"id": u["id"], "nom": u["nom"], "prenom": u["prenom"]}
                                         for u in DONNEES["utilisateurs"].values() if u["id"] in ids]}


def praticiens(user, p):
    return {"status": 200, "praticiens": [{"id": i, "nom": nom, "prenom": prenom}
                                          for i, (prenom, nom) in DONNEES["praticiens"].items()]}


def produits(user, p):
    return {"status": 200, "produits": [{"id": i, "nom": nom} for i, nom in DONNEES["produits"].items()]}


def rapport_json(r, produits_en_objets):
    """rapports.php donne les produits en objets {id, nom}, rapports_equipe.php en simples noms."""
    visiteur = DONNEES["utilisateurs"][r["id_visiteur"]]
    prenom, nom = DONNEES["praticiens"][r["id_praticien"]]
    noms = [{"id": i, "nom": DONNEES["produits"][i]} if produits_en_objets else DONNEES["produits"][i]
            for i in r["produits"]]
    return {"id": r["id"], "praticien_prenom": prenom, "praticien_nom": nom, "date_visite": r["date_visite"],
            "lieu_visite": r["lieu_visite"], "bilan": r["bilan"], "statut": r["statut"], "produits": noms,
            "visiteur_prenom": visiteur["prenom"], "visiteur_nom": visiteur["nom"]}


def rapports_lister(user, p):
    return {"status": 200, "rapports": [rapport_json(r, True) for r in DONNEES["rapports"].values()
                                        if r["id_visiteur"] == user["id"]]}


def rapports_soumettre(user, p):
    praticien = trouver(p, "id_praticien", DONNEES["praticiens"], "Praticien inconnu.")
    date, lieu, bilan = requis(p, "date_visite", "lieu_visite", "bilan")
    prods = [trouver(p, "produits", DONNEES["produits"], "Produit inconnu.")] if p.get("produits", "").strip() else []
    rid = max(DONNEES["rapports"], default=0) + 1
    DONNEES["rapports"][rid] = {"id": rid, "id_visiteur": user["id"], "id_praticien": praticien, "date_visite": date,
                                "lieu_visite": lieu, "bilan": bilan, "statut": "Soumis", "produits": prods}
    return {"status": 201, "message": "Rapport soumis.", "id": rid}


def rapport_modifiable(user, p):
    """Le rapport nommé par id_rapport, s'il est à l'utilisateur et pas encore validé."""
    rapport = DONNEES["rapports"][trouver(p, "id_rapport", DONNEES["rapports"], "Rapport inconnu.")]
    if rapport["id_visiteur"] != user["id"]:
        raise Refus(403, "Ce rapport n'est pas le vôtre.")
    if rapport["statut"] == "Validé":
        raise Refus(409, "Un rapport validé ne peut plus être modifié ni supprimé.")
    return rapport


def rapports_modifier(user, p):
    rapport = rapport_modifiable(user, p)
    rapport["bilan"], = requis(p, "bilan")
    return {"status": 200, "message": "Rapport modifié."}


def rapports_supprimer(user, p):
    del DONNEES["rapports"][rapport_modifiable(user, p)["id"]]
    return {"status": 200, "message": "Rapport supprimé."}


def rapports_equipe(user, p):
    ids = equipe_du_delegue(user)
    return {"status": 200, "rapports": [rapport_json(r, False) for r in DONNEES["rapports"].values()
                                        if r["id_visiteur"] in ids]}


def valider_rapport(user, p):
    ids = equipe_du_delegue(user)
    rapport = DONNEES["rapports"][trouver(p, "id_rapport", DONNEES["rapports"], "Rapport inconnu.")]
    if rapport["id_visiteur"] not in ids:
        raise Refus(403, "Ce rapport n'est pas de votre équipe.")
    if rapport["statut"] == "Validé":
        raise Refus(409, "Ce rapport est déjà validé.")
    rapport["statut"] = "Validé"
    return {"status": 200, "message": "Rapport validé."}


def regions(user, p):
    return {"status": 200, "regions": [{"id": i, "nom": nom} for i, nom in DONNEES["regions"].items()]}


def inscription(user, p):
    if user["role"] not in ("Responsable", "Admin"):
        raise Refus(403, "Seuls un Responsable ou un Admin peuvent créer un compte.")
    nom, prenom, email, mdp, role = requis(p, "nom", "prenom", "email", "mdp", "role")
    if role not in ("Visiteur", "Delegue", "Responsable", "Admin"):
        raise Refus(400, "Rôle inconnu.")
    if "@" not in email:
        raise Refus(400, "Email invalide.")
    region = trouver(p, "id_region", DONNEES["regions"], "Région inconnue.") if p.get("id_region") else None
    if any(u["email"].lower() == email.lower() for u in DONNEES["utilisateurs"].values()):
        raise Refus(409, "Cet email est déjà utilisé.")
    uid = max(DONNEES["utilisateurs"]) + 1
    DONNEES["utilisateurs"][uid] = {"id": uid, "prenom": prenom, "nom": nom, "email": email, "mdp": mdp,
                                    "role": role, "id_region": region, "objectif": 0}
    return {"status": 201, "message": f"Compte de {prenom} {nom} créé."}


# (fichier, méthode) -> traitement ; login.php est le seul appel sans jeton
ROUTES = {
    ("login.php", "POST"): login,
    ("dashboard.php", "GET"): dashboard,
    ("visites.php", "GET"): visites_lister,
    ("visites.php", "POST"): visites_planifier,
    ("visites.php", "DELETE"): visites_supprimer,
    ("visiteurs_equipe.php", "GET"): visiteurs_equipe,
    ("praticiens.php", "GET"): praticiens,
    ("produits.php", "GET"): produits,
    ("rapports.php", "GET"): rapports_lister,
    ("rapports.php", "POST"): rapports_soumettre,
    ("rapports.php", "PUT"): rapports_modifier,
    ("rapports.php", "DELETE"): rapports_supprimer,
    ("rapports_equipe.php", "GET"): rapports_equipe,
    ("valider_rapport.php", "POST"): valider_rapport,
    ("regions.php", "GET"): regions,
    ("inscription.php", "POST"): inscription,
}
# Leurs appelants lisent le statut dans la réponse : elle part toujours en HTTP 200
STATUT_DANS_LE_CORPS = {"login.php", "inscription.php"}


class Gestionnaire(BaseHTTPRequestHandler):

    def traiter(self, methode):
        url = urlsplit(self.path)
        fichier = url.path.rsplit("/", 1)[-1]
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        taille = int(self.headers.get("Content-Length") or 0)
        if taille:
            corps = self.rfile.read(taille).decode("utf-8")
            p.update({k: v[0] for k, v in parse_qs(corps, keep_blank_values=True).items()})
        if methode == "POST" and p.get("_method", "").upper() == "PUT":
            methode = "PUT"
        try:
            traitement = ROUTES.get((fichier, methode))
            if traitement is None:
                raise Refus(404, "Ressource inconnue.")
            with VERROU:
                user = None
                if fichier != "login.php":
                    jeton = p.get("token") or self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
                    user = DONNEES["utilisateurs"].get(DONNEES["jetons"].get(jeton))
                    if user is None:
                        raise Refus(401, "Non authentifié : jeton absent ou invalide.")
                reponse = traitement(user, p)
        except Refus as e:
            reponse = {"status": e.status, "message": e.message}
        code = 200 if fichier in STATUT_DANS_LE_CORPS else reponse.get("status", 200)
        donnees = json.dumps(reponse).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(donnees)))
        self.end_headers()
        self.wfile.write(donnees)

    def do_CONNECT(self):
        # Tunnel HTTPS du proxy : la suite de la connexion est chiffrée avec le certificat du stand-in
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def do_GET(self):
        self.traiter("GET")

    def do_POST(self):
        self.traiter("POST")

    def do_DELETE(self):
        self.traiter("DELETE")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "gsb-api.pem"))
    serveur = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gestionnaire)
    print(f"API GSB (stand-in) sur 127.0.0.1:{serveur.server_address[1]}", flush=True)
    serveur.serve_forever()
