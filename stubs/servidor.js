// Stand-in for the app's three outside services, run on this machine with Node.js (no packages):
//   /auth      sign-in service (users, sessions in the session_token cookie, short JWTs, reset codes
//              printed here in place of an e-mail, and added to the file CAIXA, the mailbox);
//   /dados     PostgREST-style data API: tables turnos, eventos, lancamentos, fotos kept per user
//              (upsert by id, gte/lte/gt/lt/eq filters, order) and the rpc functions the app calls;
//   /api/fotos photo store (JPEG bytes kept on disk, answers a key).
// Operations, bases and notices come from dados.json beside this file. State lives in memory.
// Start: node stubs/servidor.js   (PORT, default 8787; FOTOS, the photo folder; CAIXA, the mailbox)
'use strict';
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path'), os = require('os');

const base = JSON.parse(fs.readFileSync(path.join(__dirname, 'dados.json'), 'utf8'));
const PORTA = +(process.env.PORT || 8787);
const FOTOS = process.env.FOTOS || path.join(os.tmpdir(), 'patinete-fotos');
const CAIXA = process.env.CAIXA || path.join(os.tmpdir(), 'patinete-caixa.txt');
const SEGREDO = crypto.randomBytes(32);
const usuarios = new Map();   // email -> {id, email, name, senha, perfil}
const sessoes = new Map();    // session token -> email
const codigos = new Map();    // email -> {codigo, vence, tentativas}
const tabelas = {turnos: new Map(), eventos: new Map(), lancamentos: new Map(), fotos: new Map()}; // userId -> Map(id -> row)

class Erro extends Error { constructor(status, corpo) { super(corpo.message || corpo.code); this.status = status; this.corpo = corpo; } }
const b64 = (x) => Buffer.from(x).toString('base64url');
const hash = (s) => crypto.createHash('sha256').update(s).digest('hex');

function jwt(u) {
  const cab = b64(JSON.stringify({alg: 'HS256', typ: 'JWT'}));
  const carga = b64(JSON.stringify({sub: u.id, email: u.email, exp: Math.floor(Date.now() / 1000) + 900}));
  return `${cab}.${carga}.${crypto.createHmac('sha256', SEGREDO).update(`${cab}.${carga}`).digest('base64url')}`;
}
function quemPeloJwt(req) {
  const [cab, carga, assin] = (req.headers.authorization || '').replace(/^Bearer /, '').split('.');
  const certa = cab && crypto.createHmac('sha256', SEGREDO).update(`${cab}.${carga}`).digest('base64url');
  if (!certa || certa !== assin) throw new Erro(401, {code: 'PGRST301', message: 'JWT inválido'});
  const c = JSON.parse(Buffer.from(carga, 'base64url'));
  if (c.exp * 1000 < Date.now()) throw new Erro(401, {code: 'PGRST301', message: 'JWT expirado'});
  const u = usuarios.get(c.email);
  if (!u) throw new Erro(401, {code: 'PGRST301', message: 'usuário sumiu'});
  return u;
}
const tokenDaSessao = (req) => (/(?:^|;\s*)session_token=([^;]+)/.exec(req.headers.cookie || '') || [])[1];
const emailDe = (b) => String(b.email || '').trim().toLowerCase();
function quemPeloCookie(req) {
  const t = tokenDaSessao(req), email = t && sessoes.get(t);
  if (!email) throw new Erro(401, {code: 'UNAUTHORIZED', message: 'Sem sessão'});
  return usuarios.get(email);
}
function checarSenha(s) {
  if (typeof s !== 'string' || s.length < 8) throw new Erro(400, {code: 'PASSWORD_TOO_SHORT', message: 'Password too short'});
  if (s.length > 128) throw new Erro(400, {code: 'PASSWORD_TOO_LONG', message: 'Password too long'});
}
function sessao(res, u) {
  const token = crypto.randomBytes(24).toString('hex');
  sessoes.set(token, u.email);
  res.setHeader('Set-Cookie', `session_token=${token}; Path=/; HttpOnly; SameSite=Lax`);
  res.setHeader('set-auth-jwt', jwt(u));
  return {token, user: {id: u.id, email: u.email, name: u.name}};
}

const auth = {
  'POST sign-up/email'(req, res, b) {
    const email = emailDe(b);
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) throw new Erro(400, {code: 'INVALID_EMAIL', message: 'Invalid email'});
    if (usuarios.has(email)) throw new Erro(422, {code: 'USER_ALREADY_EXISTS', message: 'User already exists'});
    checarSenha(b.password);
    const u = {id: crypto.randomUUID(), email, name: String(b.name || ''), senha: hash(b.password),
      perfil: {nome: String(b.name || ''), funcao: 'CHARGER', papel: 'mei', operacao_id: null,
        valor_bateria: null, valor_patinete: null, valor_organizacao: null}};
    usuarios.set(email, u);
    return sessao(res, u);
  },
  'POST sign-in/email'(req, res, b) {
    const u = usuarios.get(emailDe(b));
    if (!u || u.senha !== hash(String(b.password || '')))
      throw new Erro(401, {code: 'INVALID_EMAIL_OR_PASSWORD', message: 'Invalid email or password'});
    return sessao(res, u);
  },
  'POST email-otp/send-verification-otp'(req, res, b) {
    const email = emailDe(b);
    if (usuarios.has(email)) {
      const codigo = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
      codigos.set(email, {codigo, vence: Date.now() + 10 * 60000, tentativas: 0});
      console.log(`[e-mail] código para ${email} (${b.type}): ${codigo}`);
      fs.appendFileSync(CAIXA, `${email} ${codigo}\n`);
    }
    return {success: true};
  },
  'POST email-otp/reset-password'(req, res, b) {
    const email = emailDe(b), c = codigos.get(email);
    if (!c) throw new Erro(400, {code: 'INVALID_OTP', message: 'Invalid OTP'});
    if (c.vence < Date.now()) { codigos.delete(email); throw new Erro(400, {code: 'OTP_EXPIRED', message: 'OTP expired'}); }
    if (++c.tentativas > 3) { codigos.delete(email); throw new Erro(403, {code: 'TOO_MANY_ATTEMPTS', message: 'Too many attempts'}); }
    if (c.codigo !== String(b[''] || '').trim()) throw new Erro(400, {code: 'INVALID_OTP', message: 'Invalid OTP'});
    checarSenha(b.password);
    usuarios.get(email).senha = hash(b.password);
    codigos.delete(email);
    for (const [t, e] of sessoes) if (e === email) sessoes.delete(t);
    return {status: true};
  },
  'GET token'(req, res) {
    const t = jwt(quemPeloCookie(req));
    res.setHeader('set-auth-jwt', t);
    return {token: t};
  },
  'POST sign-out'(req) {
    const t = tokenDaSessao(req);
    if (t) sessoes.delete(t);
    return {success: true};
  },
};

function contexto(u) {
  const p = u.perfil, op = base.operacoes.find((o) => o.id === p.operacao_id) || null;
  const daOperacao = (l) => (op ? l.filter((x) => x.operacao_id === op.id) : []);
  return {user_id: u.id, perfil: {...p, email: u.email}, operacao: op,
    pontos: daOperacao(base.pontos), avisos: daOperacao(base.avisos)};
}
const FUNCOES = ['CHARGER', 'SCOUT'];
const rpc = {
  meu_contexto: (u) => contexto(u),
  entrar_operacao(u, b) {
    const op = base.operacoes.find((o) => o.codigo.toUpperCase() === String(b.codigo || '').trim().toUpperCase());
    if (!op) throw new Erro(400, {code: 'P0001', message: 'codigo_invalido'});
    Object.assign(u.perfil, {operacao_id: op.id, nome: String(b.nome || '').trim() || u.perfil.nome,
      funcao: FUNCOES.includes(b.funcao) ? b.funcao : u.perfil.funcao});
    return contexto(u);
  },
  atualizar_perfil(u, b) {
    if (String(b.nome || '').trim()) u.perfil.nome = String(b.nome).trim();
    if (FUNCOES.includes(b.funcao)) u.perfil.funcao = b.funcao;
    return contexto(u);
  },
  meus_valores(u, b) {
    const n = (x) => (x === null || x === undefined || x === '' ? null : Number(x));
    Object.assign(u.perfil, {valor_bateria: n(b.bateria), valor_patinete: n(b.patinete), valor_organizacao: n(b.organizacao)});
    return contexto(u);
  },
};

// Compares as numbers when both sides are numbers, else as text (ISO dates sort as text).
function comparar(a, b) {
  if (typeof a === 'number' && b !== '' && !isNaN(+b)) return a - +b;
  return String(a) < String(b) ? -1 : String(a) > String(b) ? 1 : 0;
}
const OPS = {eq: (c) => c === 0, gte: (c) => c >= 0, gt: (c) => c > 0, lte: (c) => c <= 0, lt: (c) => c < 0};

function dados(req, u, caminho, url, b) {
  const [, nome] = /^rpc\/(\w+)$/.exec(caminho) || [];
  if (nome) {
    if (req.method !== 'POST' || !rpc[nome]) throw new Erro(404, {code: 'PGRST202', message: `função ${nome} não existe`});
    return rpc[nome](u, b || {});
  }
  const tabela = tabelas[caminho];
  if (!tabela) throw new Erro(404, {code: '42P01', message: `tabela ${caminho} não existe`});
  if (!tabela.has(u.id)) tabela.set(u.id, new Map());
  const linhas = tabela.get(u.id);
  if (req.method === 'POST') {
    const mesclar = /merge-duplicates/.test(req.headers.prefer || '');
    for (const l of Array.isArray(b) ? b : [b]) {
      if (!l || !l.id) throw new Erro(400, {code: '23502', message: 'id é obrigatório'});
      if (linhas.has(l.id) && !mesclar) throw new Erro(409, {code: '23505', message: 'id repetido'});
      linhas.set(l.id, {...linhas.get(l.id), ...l, user_id: u.id});
    }
    return /return=minimal/.test(req.headers.prefer || '') ? null : [];
  }
  if (req.method !== 'GET') throw new Erro(405, {message: 'método não aceito'});
  let saida = [...linhas.values()];
  for (const [col, v] of url.searchParams) {
    if (col === 'select') continue;
    if (col === 'order') {
      const [c, dir] = v.split('.');
      saida.sort((x, y) => comparar(x[c], y[c]) * (dir === 'desc' ? -1 : 1));
      continue;
    }
    const [, op, valor] = /^(\w+)\.(.*)$/.exec(v) || [];
    if (!OPS[op]) throw new Erro(400, {code: 'PGRST100', message: `filtro ${v} não entendido`});
    saida = saida.filter((l) => l[col] !== null && l[col] !== undefined && OPS[op](comparar(l[col], valor)));
  }
  return saida;
}

function fotos(req, u, url, corpo) {
  const id = url.searchParams.get('foto_id');
  if (req.method !== 'POST' || !id || !/^[\w-]+$/.test(id)) throw new Erro(400, {message: 'foto_id faltando'});
  if (corpo.length < 4 || corpo[0] !== 0xff || corpo[1] !== 0xd8) throw new Erro(400, {message: 'não é JPEG'});
  const chave = `${u.id}/${id}.jpg`;
  fs.mkdirSync(path.join(FOTOS, u.id), {recursive: true});
  fs.writeFileSync(path.join(FOTOS, chave), corpo);
  return {chave};
}

http.createServer((req, res) => {
  const partes = [];
  req.on('data', (p) => partes.push(p));
  req.on('end', () => {
    const corpo = Buffer.concat(partes), url = new URL(req.url, 'http://x');
    let status = 200, saida;
    try {
      const json = () => (corpo.length ? JSON.parse(corpo.toString('utf8')) : {});
      let m;
      if ((m = /^\/auth\/(.+)$/.exec(url.pathname))) {
        const f = auth[`${req.method} ${m[1]}`];
        if (!f) throw new Erro(404, {code: 'NOT_FOUND', message: 'Not found'});
        saida = f(req, res, req.method === 'POST' ? json() : {});
      } else if ((m = /^\/dados\/(.+)$/.exec(url.pathname))) {
        saida = dados(req, quemPeloJwt(req), m[1], url, req.method === 'POST' ? json() : null);
        if (saida === null) status = 201;
      } else if (url.pathname === '/api/fotos') {
        saida = fotos(req, quemPeloJwt(req), url, corpo);
      } else throw new Erro(404, {message: 'Not found'});
    } catch (e) {
      if (!(e instanceof Erro)) console.error(e);
      status = e.status || (e instanceof SyntaxError ? 400 : 500);
      saida = e.corpo || {message: e.message};
    }
    console.log(`${req.method} ${req.url} -> ${status}`);
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(saida === null || saida === undefined ? '' : JSON.stringify(saida));
  });
}).listen(PORTA, '127.0.0.1', () => console.log(`stand-in em http://127.0.0.1:${PORTA}`));
